package com.bellelio.demo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun newAccountOnboardsAndMeetsTheWalletAtZeroCoins() {
        rule.signInAndOnboard()
        rule.waitForText("Aria, 26")
        // A new account has no coins, so the wallet sheet opens by itself.
        rule.waitForText("Balance · 0 coins")
    }
}
