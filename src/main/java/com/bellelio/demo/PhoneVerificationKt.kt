@file:JvmName("PhoneVerificationKt")

package com.bellelio.demo

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException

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
