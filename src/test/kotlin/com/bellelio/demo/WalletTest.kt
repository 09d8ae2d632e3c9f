/*
 * Drives MainActivity under Robolectric through a Compose test rule to check the wallet's
 * subscription screens. The first test checks three things: an unpaid checkout shows the payment
 * error and leaves 0 coins, and it checks the trial copy and the cached paywall video. The second
 * test checks that signInWithCoins leads to a balance of 300 coins. The third test checks that
 * cancelling the subscription takes a confirmation in a dialog.
 */
package com.bellelio.demo

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun unpaidCheckoutShowsTheErrorAndGivesNoCoins() {
        rule.signInAndOnboard()
        rule.waitForText("Start trial for", substring = true)
        // The trial offer's copy, and the paywall video of the offer's revision fetched into the cache.
        rule.onNodeWithText("₹1 for your 30-day trial").assertExists()
        rule.onNodeWithText("Then ₹199/month for 600 coins").assertExists()
        val model = ViewModelProvider(rule.activity)[DemoModel::class.java]
        // The video is fetched off the UI thread, so each poll first lets pending work settle and
        // then looks for the file, for up to 10 seconds.
        rule.waitUntil(10_000) { rule.waitForIdle(); model.paywallVideo?.isFile == true }
        assertEquals("paywall/${model.subscription!!.videoRevision}.mp4", model.paywallVideo!!.relativeTo(model.getApplication<Application>().cacheDir).path)
        rule.clickText("Start trial for", substring = true)
        rule.waitForText("The payment didn’t go through. You haven’t been charged.")
        rule.waitForText("Balance · 0 coins")
    }

    @Test fun verifiedPaymentCreditsTheTrialCoins() {
        rule.signInWithCoins()
        rule.waitForText("Balance · 300 coins")
    }

    @Test fun subscriberCancelsAutoRenewalAfterConfirming() {
        rule.signInWithCoins()
        rule.waitForText("Your FeloChat subscription")
        rule.clickText("Cancel subscription")
        rule.waitForText("Cancel auto-renewal?")
        // Requiring a dialog ancestor picks the dialog's own "Cancel" button, not any screen node
        // with the same text.
        rule.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Auto-renewal cancelled.")
    }
}
