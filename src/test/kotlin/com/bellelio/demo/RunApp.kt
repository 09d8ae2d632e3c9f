package com.bellelio.demo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Not a test: the README's start command. Robolectric is the app's host here; this launches
// MainActivity against the backend stand-in, lets it settle and prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val server = TestServer.url
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        println("FeloChat on ${BuildConfig.BOT_API_URL}; the screen shows:")
        rule.printScreen()
    }
}
