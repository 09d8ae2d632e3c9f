package com.bellelio.demo

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.delay
import org.json.JSONObject

// Confirms the payment with the server, retrying after staged delays, then refreshes the
// catalog once any running catalog load has finished so it cannot overwrite the balance.
internal suspend fun DemoModel.verifyCheckout(
    user: FirebaseUser,
    subscriptionId: String,
    payment: String,
    signature: String
) {
    val verify = JSONObject().put("subscriptionId", subscriptionId)
        .put("paymentId", payment).put("signature", signature)
    var locked = false
    // Up to three attempts, at 0, 1.5 and 4.5 seconds, stopping at the first credited response.
    for (pause in listOf(0L, 1_500L, 3_000L)) {
        delay(pause)
        val response = BotApi.request(user, "subscription/verify", verify)
        if (response.getBoolean("credited")) {
            locked = true
            break
        }
    }
    // The signed-in account changed while retrying, so this result no longer applies.
    if (uid != user.uid) return
    // Waits only for a load already running; a null job skips the wait.
    catalogJob?.join()
    refreshCatalog()
    billingMessage =
        if (locked) "Payment confirmed."
        else "Payment is being confirmed. Your balance will update when it clears."
}
