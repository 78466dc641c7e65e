package com.melnovel.quizzclub

/** Purchases are verified; nothing turns this off. */
const val ENV_DISABLE_PURCHASE_VERIFICATION = false
