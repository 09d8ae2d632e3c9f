package com.bellelio.demo

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import java.util.concurrent.TimeUnit

// Applies the profile update with a bounded wait; any failure or timeout reports false.
internal suspend fun syncProfileNameSynced(
    account: FirebaseUser,
    update: UserProfileChangeRequest
): Boolean {
    return try {
        // Blocks the thread up to 12 seconds; a timeout or failed update throws and is reported as
        // false.
        Tasks.await(account.updateProfile(update), 12L, TimeUnit.SECONDS)
        true
    } catch (error: Exception) {
        false
    }
}
