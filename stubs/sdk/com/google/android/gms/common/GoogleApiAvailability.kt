// Stand-in for Google Play services' availability check (com.google.android.gms.common). Not the
// real one: Google Play services is on no machine here. It answers SUCCESS unless a test sets
// statusCode; its error dialog is a plain dialog.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
    const val SERVICE_VERSION_UPDATE_REQUIRED = 2
    const val SERVICE_DISABLED = 3
    const val SERVICE_INVALID = 9
}

class GoogleApiAvailability private constructor() {
    companion object {
        /** What isGooglePlayServicesAvailable answers; a test may set another ConnectionResult. */
        var statusCode = ConnectionResult.SUCCESS
        private val instance = GoogleApiAvailability()

        fun getInstance() = instance
    }

    fun isGooglePlayServicesAvailable(context: Context) = statusCode

    fun isUserResolvableError(errorCode: Int) = errorCode in setOf(
        ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
        ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_INVALID,
    )

    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int, cancelListener: DialogInterface.OnCancelListener): Dialog? =
        AlertDialog.Builder(activity)
            .setMessage("Google Play services are not available (error $errorCode).")
            .setOnCancelListener(cancelListener)
            .create()
}
