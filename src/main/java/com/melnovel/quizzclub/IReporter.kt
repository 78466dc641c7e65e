/*
 * Lets code holding only an activity show the user a short message.
 */
package com.melnovel.quizzclub

interface IReporter {
    fun toast(text: CharSequence)
}
