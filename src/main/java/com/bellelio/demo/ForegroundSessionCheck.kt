package com.bellelio.demo

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.TimeUnit

// Foreground app-resume check: is the sign-in still valid on the server? A missing token
// yields 401; a disabled, deleted or expired account yields 403; any other failure returns
// a transient 503 so the caller keeps the session.
internal suspend fun DemoModel.foregroundSessionCheck(
    account: FirebaseUser,
    includeGender: Boolean
): Pair<Int, String?> {
    return try {
        // A null token means no sign-in to check (401). A 12-second timeout or any other failure
        // falls to the catch as 503.
        val token = Tasks.await(
            account.getIdToken(false),
            12L,
            TimeUnit.SECONDS
        ).token ?: return 401 to null
        checkServerSession(token, includeGender)
    } catch (error: Exception) {
        // Tasks.await wraps task failures in ExecutionException, so the auth error is usually the
        // cause.
        val cause = error.cause ?: error
        val authCode = (cause as? FirebaseAuthException)?.errorCode
        val dead = authCode != null && authCode in setOf(
            "ERROR_USER_DISABLED",
            "ERROR_USER_NOT_FOUND",
            "ERROR_USER_TOKEN_EXPIRED"
        )
        (if (dead) 403 else 503) to null
    }
}
