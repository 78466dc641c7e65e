/*
 * Wraps the User Messaging Platform consent SDK as an ICmpProvider and publishes progress through
 * a state flow. initialize requests a consent-info update on the UI thread, retries failures with
 * growing delays, and waits up to one second for the state to leave Loading. The two form methods
 * suspend until the form is dismissed, and a shared dismissal listener then re-reads consent.
 * Every state change goes through changeState, which merges new values into the previous state.
 */
package com.melnovel.quizzclub.cmp

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.melnovel.quizzclub.logs.fail
import com.melnovel.quizzclub.utils.Singleton
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Retry delay grows with the attempt number: 100, 200, then 300 ms before the second, third and
 * fourth requests.
 */
private const val ATTEMPT_DELAY = 100L
private const val MAX_ATTEMPT_COUNT = 3

internal class AdmobCmpProvider private constructor(
    private val activity: Activity
) : ICmpProvider {
    companion object : Singleton<AdmobCmpProvider, Activity>(::AdmobCmpProvider) {
        private const val LOG_CATEGORY = "Cmp"
    }

    override val currentState: CmpState get() = state.value

    /**
     * Only the first initialize call does the work; later calls return at once without waiting for
     * any result.
     */
    private val initializationStarted = AtomicBoolean(false)
    /**
     * Assigned on the UI thread inside initialize; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var consentInformation: ConsentInformation

    private val state = MutableStateFlow(CmpState.loading)

    /**
     * Each call starts a GlobalScope collector that never ends. The StateFlow replays its current
     * value first, so the callback fires at once with the present state.
     */
    override fun onChange(callback: (state: CmpState) -> Unit) {
        GlobalScope.launch {
            state.collect {
                callback(it)
            }
        }
    }

    override suspend fun initialize() {
        if (initializationStarted.getAndSet(true)) return
        val applicationContext = activity.applicationContext
        val parameters = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        // Both this block and the one in updateConsentInformation go through runOnUiThread, so
        // they run in call order on the main thread. The assignment therefore happens before the
        // update request reads the field.
        activity.runOnUiThread {
            consentInformation = UserMessagingPlatform.getConsentInformation(applicationContext)
        }
        updateConsentInformation(parameters)
        // The timeout result is discarded. initialize may return while still Loading;
        // tryShowConsentForm does its own wait.
        withTimeoutOrNull(1000) {
            state.first { it.status != CmpState.Status.Loading }
        }
    }

    private fun updateConsentInformation(
        parameters: ConsentRequestParameters,
        iteration: Int = 1
    ) {
        activity.runOnUiThread {
            consentInformation.requestConsentInfoUpdate(
                activity,
                parameters,
                {
                    // Success always yields Ready. For example, a REQUIRED status gives
                    // consentFormRequired true and consent unknown; OBTAINED reads consent from
                    // the default shared preferences.
                    val status = CmpState.Status.Ready
                    val consentStatus = consentInformation.consentStatus
                    val consentFormRequired = consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                    val manageOptionsRequired =
                        consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                    val consent = when (consentStatus) {
                        ConsentInformation.ConsentStatus.NOT_REQUIRED -> CmpConsent.notRequired
                        ConsentInformation.ConsentStatus.OBTAINED -> CmpConsent(PreferenceManager.getDefaultSharedPreferences(activity))
                        else -> CmpConsent.unknown
                    }
                    changeState(status, consentFormRequired, manageOptionsRequired, consent)
                },
                {
                    // Retry a few times with a growing delay before reporting failure
                    if (iteration <= MAX_ATTEMPT_COUNT) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            updateConsentInformation(parameters, iteration + 1)
                        }, iteration * ATTEMPT_DELAY)
                    } else {
                        fail(LOG_CATEGORY, message = "Failed to update consent information",
                            data = TrackingObject(it)
                        )
                        changeState(CmpState.Status.Failed)
                    }
                }
            )
        }
    }

    override suspend fun tryShowConsentForm(): Boolean {
        // Suspends with no timeout until the update reports either Ready or Failed.
        val completedState = state.first { it.status != CmpState.Status.Loading }
        if (completedState.status == CmpState.Status.Failed) {
            return false
        }
        // The continuation is resumed once, either by the dismissal listener or by the catch block
        // if the SDK call throws.
        return suspendCoroutine {
            activity.runOnUiThread {
                try {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        onConsentFormShow(it)
                    )
                } catch (ex: Throwable) {
                    fail(LOG_CATEGORY, ex, "Failed to show consent form")
                    it.resume(false)
                }
            }
        }
    }

    override suspend fun tryShowOptions(): Boolean {
        // Reads the current value without waiting, so a call made while still Loading sees the
        // flag from the initial state.
        if (!state.value.manageOptionsRequired) {
            return false
        }
        return suspendCoroutine {
            activity.runOnUiThread {
                try {
                    UserMessagingPlatform.showPrivacyOptionsForm(
                        activity,
                        onConsentFormShow(it)
                    )
                } catch (ex: Throwable) {
                    fail(LOG_CATEGORY, ex, "Failed to show consent form")
                    it.resume(false)
                }
            }
        }
    }

    /**
     * Copies the code and message out of FormError so the log call receives plain fields.
     */
    private class TrackingObject(formError: FormError) {
        val errorCode: Int = formError.errorCode
        val message: String = formError.message
    }

    /**
     * Shared by both the consent form and the privacy options form.
     */
    private fun onConsentFormShow(continuation: Continuation<Boolean>) =
        OnConsentFormDismissedListener { error ->
            if (error != null) {
                fail(LOG_CATEGORY, message = "Failed to show consent form",
                    data = TrackingObject(error)
                )
                continuation.resume(false)
                return@OnConsentFormDismissedListener
            }
            // Resumes with true only for status OBTAINED. The consent is then re-read from shared
            // preferences.
            if (consentInformation.consentStatus != ConsentInformation.ConsentStatus.OBTAINED) {
                continuation.resume(false)
                return@OnConsentFormDismissedListener
            }
            // Only status and consent are passed, so both required flags keep their previous
            // values.
            changeState(
                CmpState.Status.Ready,
                consent = CmpConsent(PreferenceManager.getDefaultSharedPreferences(activity))
            )
            continuation.resume(true)
        }

    private fun changeState(
        status: CmpState.Status,
        consentFormRequired: Boolean? = null,
        manageOptionsRequired: Boolean? = null,
        consent: ICmpConsent? = null
    ) {
        // Compare-and-set loop: if another thread replaces the state between the read and the
        // write, the merge is rebuilt from the fresh value, so no concurrent change is lost.
        do {
            val currentState = state.value
            val newState = CmpState(
                status = status,
                consentFormRequired = consentFormRequired ?: currentState.consentFormRequired,
                manageOptionsRequired = manageOptionsRequired ?: currentState.manageOptionsRequired,
                consent = consent ?: currentState.consent
            )
        } while (!state.compareAndSet(currentState, newState))
    }
}
