/*
 * Runs Firebase phone verification either as a fresh sign-in or, for a number change, as a phone
 * update on the signed-in user. start checks the input and calls send, which moves to a new
 * request and has attach register callbacks tied to it; resume reuses attach to bind a new
 * activity. The callbacks set the Compose flags, and an automatic or typed code goes to submit,
 * which signs in or updates the number. reset clears every field and invalidates pending
 * callbacks.
 */
package com.bellelio.demo

import android.app.Activity
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

// Drives Firebase phone verification and exposes its progress as Compose state.
// Each request gets an id so callbacks from superseded requests are ignored.
class PhoneVerification(private val auth: FirebaseAuth?, private val onVerified: () -> Unit) {
    /**
     * Set by onCodeSent or the auto-retrieval timeout; verify needs it to build a credential from
     * a typed code.
     */
    private var verificationId: String? = null
    /**
     * Kept from onCodeSent so resend can force Firebase to send again to the same number.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Raised by send and reset; callbacks compare their captured copy against it.
     */
    private var requestId = 0
    /**
     * Time of the last send, which resume uses for its 60 second window.
     */
    private var startedAt = 0L
    /**
     * Uid of the signed-in user during a number change; null means a plain sign-in.
     */
    private var targetUid: String? = null
    var number by mutableStateOf(""); internal set
    var codeSent by mutableStateOf(false); internal set
    var sending by mutableStateOf(false); internal set
    /**
     * Only submit and reset change this, so outside code cannot clear it mid-request.
     */
    var submitting by mutableStateOf(false); private set
    var canResend by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set

    fun start(activity: Activity, mobile: String, changeNumber: Boolean) {
        // Ignore requests while busy or when the number isn't ten digits.
        if (sending || submitting || mobile.length != 10 || !mobile.all { it in '0'..'9' }) return
        // Clears old flags and invalidates the previous request's callbacks before starting.
        reset()
        // For example, changeNumber true with nobody signed in leaves this null and fails the
        // check below.
        targetUid = auth?.currentUser?.uid.takeIf { changeNumber }
        if (auth == null || (changeNumber && targetUid == null)) {
            error = "Phone sign-in is unavailable."; return
        }
        number = mobile
        send(activity)
    }

    // Within 60 seconds of sending, reattach the callbacks to the given activity;
    // after that the attempt is treated as expired and a new code can be requested.
    fun resume(activity: Activity) {
        // Returns early if there is no attempt, a submit is running, or the attempt has already
        // expired.
        if (number.isEmpty() || submitting || canResend) return
        if (SystemClock.elapsedRealtime() - startedAt < 60_000) attach(activity)
        else { sending = false; canResend = true; if (!codeSent) error = "Verification timed out. Request a new code." }
    }

    fun resend(activity: Activity) { if (canResend && !sending && !submitting) send(activity, resendToken) }

    private fun send(activity: Activity, token: PhoneAuthProvider.ForceResendingToken? = null) {
        // The new id makes callbacks from the previous attempt stale.
        requestId++
        startedAt = SystemClock.elapsedRealtime()
        sending = true
        canResend = false
        error = null
        attach(activity, token)
    }

    private fun attach(activity: Activity, token: PhoneAuthProvider.ForceResendingToken? = null) {
        val auth = auth ?: return
        // Captured now; each callback compares it with requestId when it fires.
        val id = requestId

        // Numbers are Indian mobile numbers, so the +91 prefix is fixed.
        val builder = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber("+91$number")
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    // Instant verification or auto-retrieval submits without a typed code.
                    if (id == requestId) submit(credential)
                }

                override fun onVerificationFailed(exception: FirebaseException) {
                    // Late failures are ignored once a submit is running, so they can't overwrite
                    // its state.
                    if (id != requestId || submitting) return
                    sending = false
                    // Resend is offered only if a code was already sent; otherwise the number is
                    // cleared so the user starts over.
                    canResend = codeSent
                    if (!codeSent) number = ""
                    error = exception.authMessage("Couldn’t send the code. Try again.")
                }

                override fun onCodeSent(idFromFirebase: String, token: PhoneAuthProvider.ForceResendingToken) {
                    if (id != requestId) return
                    verificationId = idFromFirebase
                    resendToken = token
                    codeSent = true
                    sending = false
                }

                // Auto-retrieval gave up, but this id still lets a typed code verify, and resend
                // becomes available.
                override fun onCodeAutoRetrievalTimeOut(idFromFirebase: String) {
                    if (id != requestId) return
                    verificationId = idFromFirebase
                    codeSent = true
                    sending = false
                    canResend = true
                }
            })
        if (token != null) builder.setForceResendingToken(token)
        PhoneAuthProvider.verifyPhoneNumber(builder.build())
    }

    fun verify(code: String) {
        // Codes typed before any code was sent are ignored.
        val id = verificationId ?: return
        // Requires exactly six characters and no send in progress; wrong codes fail in submit's
        // completion handler.
        if (code.length == 6 && !sending) submit(PhoneAuthProvider.getCredential(id, code))
    }

    private fun submit(credential: PhoneAuthCredential) {
        // Blocks a second submission, for example an auto-verified credential and a typed code
        // arriving together.
        val auth = auth ?: return; if (submitting) return; val target = targetUid
        val current = auth.currentUser
        // Abandons the change if a different user, or nobody, is signed in now, so the wrong
        // account is never updated.
        if (target != null && current?.uid != target) { reset(); error = "Sign in again to change your number."; return }
        sending = false; submitting = true; error = null
        // A null target signs in; otherwise the check above proves a current user exists, and that
        // user's number is replaced.
        val done = if (target == null) auth.signInWithCredential(credential)
        else checkNotNull(current).updatePhoneNumber(credential)
        done.addOnCompleteListener { result ->
            if (result.isSuccessful) { reset(); onVerified() }
            else {
                // As with a failed send, the number is cleared if no code had been sent.
                submitting = false; if (!codeSent) number = ""
                // An expired session needs a new code, so resend is enabled.
                if ((result.exception as? FirebaseAuthException)?.errorCode ==
                    "ERROR_SESSION_EXPIRED") canResend = true
                error = result.exception.authMessage("Couldn’t verify the number. Try again.")
            }
        }
    }

    fun reset() {
        // Raising requestId here makes every pending callback stale.
        requestId++; number = ""; verificationId = null; resendToken = null; targetUid = null
        codeSent = false; sending = false; submitting = false; canResend = false; error = null
    }
}

// Maps Firebase verification errors to user-facing messages.
fun Exception?.authMessage(fallback: String): String = when (this) {
    is FirebaseNetworkException -> "Check your internet connection and try again."
    is FirebaseTooManyRequestsException -> "Too many requests. Try again later."
    is FirebaseAuthRecentLoginRequiredException -> "Sign out and sign in again, then retry."
    is FirebaseAuthException -> when (errorCode) {
        "ERROR_INVALID_PHONE_NUMBER" -> "Enter a valid Indian mobile number."
        "ERROR_INVALID_VERIFICATION_CODE" -> "That code is incorrect. Try again."
        "ERROR_INVALID_VERIFICATION_ID", "ERROR_SESSION_EXPIRED" -> "That code expired. Request a new one."
        "ERROR_CREDENTIAL_ALREADY_IN_USE" -> "This mobile number is linked to another account."
        "ERROR_USER_DISABLED" -> "This account has been disabled."
        else -> fallback
    }
    else -> fallback
}
