/*
 * Tracks whether Google Play services are usable and, when asked to fix a user-resolvable problem,
 * shows the platform error dialog for it. updateAvailabilityStatus sets isAvailable and keeps at
 * most one dialog on screen. The dialog's cancel listener, or an activity result with request code
 * 4, clears it through onDialogActivityResult. One shared instance is exposed through the
 * companion object.
 */
package com.melnovel.quizzclub.availability

import android.app.Activity
import android.app.Dialog
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.melnovel.quizzclub.logs.fail

private const val ERROR_CATEGORY = "GooglePlayServices"

class GooglePlayServicesAvailability {
  private var currentDialog: Dialog? = null
  var isAvailable: Boolean = false
    private set

  companion object {
    val instance = GooglePlayServicesAvailability()
  }

  private data class ErrorTrackingData(val errorCode: Int)

  /**
   * Logs and returns false when no dialog is tracked, so a second result for the same dialog is
   * reported rather than handled.
   */
  private fun onDialogActivityResult(): Boolean {
    val dialog = currentDialog
    if (dialog == null) {
      fail(ERROR_CATEGORY, message = "Dialog is not shown, but activity result requested")
      return false
    }
    if (dialog.isShowing) {
      dialog.hide()
    }
    currentDialog = null
    return true

  }


  // 4 is the request code used for the resolution dialog
  fun onActivityResult(requestCode: Int): Boolean = when (requestCode) {
    4 -> onDialogActivityResult()
    else -> false
  }

  fun updateAvailabilityStatus(activity: Activity, tryToFix: Boolean) {
    val googleApi = GoogleApiAvailability.getInstance()
    when (val resultCode = googleApi.isGooglePlayServicesAvailable(activity)) {
      ConnectionResult.SUCCESS -> isAvailable = true
      else -> {
        isAvailable = false
        if (!tryToFix) {
          return
        }
        if (googleApi.isUserResolvableError(resultCode)) {
          // A dialog already on screen is left in place instead of stacking another one.
          if (currentDialog?.isShowing == true) {
            return
          }
          fail(
            ERROR_CATEGORY,
            message = "Google play services are not valid. Dialog will be shown",
            data = ErrorTrackingData(errorCode = resultCode),
            level = Log.WARN
          )
          val dialog = googleApi.getErrorDialog(activity, resultCode, 4) {
            onDialogActivityResult()
          }
          dialog?.show()
          currentDialog = dialog
        } else {
          fail(
            ERROR_CATEGORY,
            message = "User can't solve problem with google play services",
            data = ErrorTrackingData(errorCode = resultCode)
          )
        }
      }
    }
  }
}
