@file:JvmName("AdmobCmpProviderKt")

package com.melnovel.quizzclub.cmp

private const val ATTEMPT_DELAY = 100L
private const val MAX_ATTEMPT_COUNT = 3
