/*
 * Runs a billing action and, only while the account still matches uid, reports failures and clears
 * billingBusy.
 */
package com.bellelio.demo

import com.google.firebase.auth.FirebaseUser

import java.util.concurrent.CancellationException

suspend fun DemoModel.billingRequest(account: FirebaseUser, action: suspend (FirebaseUser) -> Unit) {
    try {
        action(account)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the generic catch below cannot swallow it.
        throw error
    } catch (error: Exception) {
        if (uid != account.uid) return
        billingMessage = (error as? BotApiError)?.message ?: "Couldn’t complete the billing request. Try again."
    } finally {
        if (uid == account.uid) billingBusy = false
    }
}
