// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump). Not the
// real SDK: its consent forms come from Google's servers, which no machine here reaches. An update
// succeeds with consent required and privacy options required (a test may set updateError, or a
// failure that the update and both forms throw); a shown form is answered at once, consent becomes
// obtained, and the dismissed listener is called. It writes no IABTCF_* values.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    var consentStatus = ConsentStatus.UNKNOWN
        internal set
    var privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN
        private set

    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        UserMessagingPlatform.failure?.let { throw it }
        val error = UserMessagingPlatform.updateError
        if (error != null) {
            onFailure.onConsentInfoUpdateFailure(error)
            return
        }
        if (consentStatus == ConsentStatus.UNKNOWN) consentStatus = ConsentStatus.REQUIRED
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED
        onSuccess.onConsentInfoUpdateSuccess()
    }
}

object UserMessagingPlatform {
    /** Null: updates succeed. A test may set the error every update then fails with. */
    var updateError: FormError? = null
    /** Null: nothing throws. A test may set what the update and both forms then throw. */
    var failure: RuntimeException? = null
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        failure?.let { throw it }
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        listener.onConsentFormDismissed(null)
    }

    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        failure?.let { throw it }
        consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        listener.onConsentFormDismissed(null)
    }
}
