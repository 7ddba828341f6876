/*
 * Wraps androidx.biometric in two calls that share one authenticator set: canAuthenticate reports
 * whether strong biometrics can be used now, and authenticate shows the system prompt and routes
 * its outcome to exactly one of three callbacks. Because both calls use AUTHENTICATORS, a device
 * that passes the check is asked for the same kind of credential the prompt accepts.
 */
package com.mivenex.technician.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.mivenex.technician.ui.i18n.Str

/** Fingerprint check over androidx.biometric's system prompt. */
object BiometricAuthenticator {
    /**
     * Only strong biometrics; allowing device credentials as well would clash with the negative
     * button set below, which the prompt builder rejects in that combination.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG

    /**
     * True only for BIOMETRIC_SUCCESS; missing hardware, no enrolled biometric or a required
     * security update all come back false.
     */
    fun canAuthenticate(activity: FragmentActivity): Boolean =
        BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onUserCancel: () -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

            // Dismissals by the user, including the Cancel button, go to onUserCancel; every other
            // code, such as a lockout, passes the system's own message to onError.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_CANCELED -> onUserCancel()
                    else -> onError(errString.toString())
                }
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(Str.cancel)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        // Callbacks run on the activity's main executor, so the lambdas can change UI state
        // directly.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }
}
