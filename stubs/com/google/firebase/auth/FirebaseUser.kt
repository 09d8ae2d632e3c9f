// Stand-in for Firebase Authentication's signed-in user (com.google.firebase.auth), which cannot be had
// here. It is not Firebase: see FirebaseAuth.kt. ID tokens are "payload.signature" in base64url, the
// payload "uid|phone|expiryMillis" and the signature its HMAC-SHA256 under StandInTokenKey, which the
// backend stand-in (stubs/backend) checks without sharing this process's memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal const val StandInTokenKey = "felochat-stand-in-token-key"

// Both stand-ins sign the same bytes: the base64url payload as it stands in the token.
internal fun standInTokenSignature(payload: String): String {
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(StandInTokenKey.toByteArray(), "HmacSHA256")) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.toByteArray()))
}

class GetTokenResult internal constructor(val token: String?)

class UserProfileChangeRequest private constructor(internal val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(name: String?) = apply { displayName = name }

        fun build() = UserProfileChangeRequest(displayName)
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, phoneNumber: String) {
    @Volatile
    var phoneNumber: String? = phoneNumber
        internal set

    @Volatile
    var displayName: String? = null
        private set

    // A fresh hour-long token on every call; forceRefresh changes nothing when every token is fresh.
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (!auth.exists(this)) return auth.userGone()
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("$uid|$phoneNumber|${System.currentTimeMillis() + 3_600_000L}".toByteArray())
        return Tasks.forResult(GetTokenResult("$payload.${standInTokenSignature(payload)}"))
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        if (!auth.exists(this)) return auth.userGone()
        displayName = request.displayName
        return Tasks.forResult(null)
    }

    fun updatePhoneNumber(credential: PhoneAuthCredential): Task<Void?> = auth.movePhone(this, credential)

    fun delete(): Task<Void?> = auth.remove(this)
}
