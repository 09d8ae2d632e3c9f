package com.bellelio.demo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
        rule.clickText("Start trial for", substring = true)
        rule.waitForText("The payment didn’t go through. You haven’t been charged.")
        rule.waitForText("Balance · 0 coins")
    }

    @Test fun verifiedPaymentCreditsTheTrialCoins() {
        rule.signInWithCoins()
        rule.waitForText("Balance · 300 coins")
    }
}
