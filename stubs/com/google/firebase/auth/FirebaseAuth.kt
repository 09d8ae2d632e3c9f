// Stand-in for the Firebase Authentication sign-in service (com.google.firebase.auth), which cannot be
// had here. It is not Firebase: accounts, codes and tokens live in this process, the "SMS" code is only
// written to the log, and tokens are signed with a key the backend stand-in (stubs/backend) shares.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    // Accounts by phone number. A FirebaseUser is the account itself, so every holder sees updates.
    private val accounts = mutableMapOf<String, FirebaseUser>()
    // Codes by verification id, each with the number it was sent to.
    private val codes = mutableMapOf<String, Pair<String, String>>()
    // The verification still open for a number, so re-attaching within its timeout sends no new code.
    private val open = mutableMapOf<String, Pair<String, Long>>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> = synchronized(this) {
        val phone = redeem(credential) ?: return failure(credential)
        val user = accounts.getOrPut(phone) { FirebaseUser(this, uidFor(phone), phone) }
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    // Returns the id of an open verification for the number, or null when a new code must go out.
    internal fun openVerification(phone: String, now: Long): String? = synchronized(this) {
        open[phone]?.takeIf { it.second > now && it.first in codes }?.first
    }

    internal fun issue(phone: String, code: String, until: Long): String = synchronized(this) {
        val id = UUID.randomUUID().toString()
        codes[id] = phone to code
        open[phone] = id to until
        id
    }

    // A code is good once, and only for the verification it was issued to; gives its number.
    private fun redeem(credential: PhoneAuthCredential): String? {
        val (phone, code) = codes[credential.verificationId] ?: return null
        if (code != credential.code) return null
        codes.remove(credential.verificationId)
        open.remove(phone)
        return phone
    }

    private fun <T> failure(credential: PhoneAuthCredential): Task<T> = Tasks.forException(
        if (credential.verificationId !in codes)
            FirebaseAuthException("ERROR_INVALID_VERIFICATION_ID", "The verification id is unknown or already used.")
        else FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid.")
    )

    // The uid follows from the number, so the same number finds the same account on the server;
    // only when a number change already carried that uid elsewhere does a new one get drawn.
    private fun uidFor(phone: String): String {
        val derived = UUID.nameUUIDFromBytes("phone:$phone".toByteArray()).toString()
        return if (accounts.values.none { it.uid == derived }) derived else UUID.randomUUID().toString()
    }

    internal fun exists(user: FirebaseUser) = synchronized(this) { accounts[user.phoneNumber] === user }

    internal fun movePhone(user: FirebaseUser, credential: PhoneAuthCredential): Task<Void?> = synchronized(this) {
        if (accounts[user.phoneNumber] !== user) return userGone()
        val phone = redeem(credential) ?: return failure(credential)
        if (accounts[phone].let { it != null && it !== user }) return Tasks.forException(
            FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This number belongs to another account.")
        )
        accounts.remove(user.phoneNumber)
        accounts[phone] = user
        user.phoneNumber = phone
        Tasks.forResult(null)
    }

    internal fun remove(user: FirebaseUser): Task<Void?> = synchronized(this) {
        if (accounts[user.phoneNumber] !== user) return userGone()
        accounts.remove(user.phoneNumber)
        if (currentUser === user) currentUser = null
        Tasks.forResult(null)
    }

    internal fun <T> userGone(): Task<T> =
        Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "This account no longer exists."))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
