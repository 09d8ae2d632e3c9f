/*
 * Re-registers the account for push by delegating to registerForPush.
 */
package com.bellelio.demo

import com.google.firebase.auth.FirebaseUser

suspend fun DemoModel.refreshCatalogPush(account: FirebaseUser) {
    registerForPush(account)
}
