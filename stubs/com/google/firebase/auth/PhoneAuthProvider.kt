// Stand-in for Firebase Authentication's phone verification (com.google.firebase.auth), which cannot be
// had here. It is not Firebase and sends no SMS: each code is written to the log under the tag
// FirebaseAuthStandIn, with the number it was sent to, and only that code signs in.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val code: String)

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val timeoutMillis: Long,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    internal val resending: Boolean,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var timeoutMillis = 60_000L
        private var activity: Activity? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        private var token: PhoneAuthProvider.ForceResendingToken? = null

        fun setPhoneNumber(number: String) = apply { phoneNumber = number }
        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutMillis = unit.toMillis(timeout) }
        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = apply { this.token = token }

        fun build() = PhoneAuthOptions(auth, phoneNumber, timeoutMillis, checkNotNull(callbacks) { "Callbacks are required." }, token != null)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    companion object {
        private const val Tag = "FirebaseAuthStandIn"
        private val random = SecureRandom()
        private val e164 = Regex("^\\+[1-9][0-9]{7,14}$")

        // Callbacks arrive on the main thread after the call returns, as the real service's do.
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val callbacks = options.callbacks
            val main = Handler(Looper.getMainLooper())
            val phone = options.phoneNumber
            if (!e164.matches(phone)) {
                main.post { callbacks.onVerificationFailed(FirebaseAuthException("ERROR_INVALID_PHONE_NUMBER", "The phone number is not valid.")) }
                return
            }
            val now = SystemClock.elapsedRealtime()
            // Without a resend token, a verification still open for the number is re-attached, not resent.
            val id = options.auth.openVerification(phone, now).takeIf { !options.resending } ?: run {
                val code = random.nextInt(1_000_000).toString().padStart(6, '0')
                Log.i(Tag, "Verification code for $phone is $code")
                options.auth.issue(phone, code, now + options.timeoutMillis)
            }
            main.post { callbacks.onCodeSent(id, ForceResendingToken()) }
            // No SMS can be read back here, so auto-retrieval always times out.
            main.postDelayed({ callbacks.onCodeAutoRetrievalTimeOut(id) }, options.timeoutMillis)
        }

        @JvmStatic
        fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}
