/*
 * Robolectric UI tests that launch MainActivity and walk the phone sign-in and the access gate
 * through its screens. A new TestServer.fresh() is taken for each test, and shared rule helpers
 * type numbers, send codes and click through the screens. Code sends are counted from ShadowLog,
 * and the Robolectric main looper clock is advanced to get past the resend wait without really
 * waiting. Lifecycle moves on the activity scenario stand for leaving the app and coming back.
 */
package com.bellelio.demo

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    /**
     * JUnit builds a new instance of the class for each test, so this runs once per test.
     */
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts every log message that contains the number in "+91" form, for example "+919876543210"
     * for 9876543210; the count keeps growing across the test, so callers compare it with an
     * earlier snapshot.
     */
    private fun codesSentTo(number: String) = ShadowLog.getLogs().count { it.msg.contains("+91$number") }

    @Test fun changeNumberReturnsToTheFormAndResendIssuesACodeThatSignsIn() {
        val number = freshNumber()
        rule.requestCode(number)
        rule.clickText("Change number")
        rule.waitForText("Enter your 10-digit mobile number.")
        rule.clickText("Send SMS code")
        rule.waitForText("Verification code")
        // Resend waits for auto-retrieval to time out, 60 seconds after the code went out.
        rule.onNodeWithText("Resend code").assertIsNotEnabled()
        // Moves the main looper's clock 61 seconds forward, one past the 60-second wait, so Resend
        // becomes enabled without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The snapshot lets the next wait demand exactly one more send, proving Resend sent a new
        // code.
        val sent = codesSentTo(number)
        rule.onNodeWithText("Resend code").assertIsEnabled().performClick()
        // Waits up to 10 seconds of real time for that new log line.
        rule.waitUntil(10_000) { codesSentTo(number) == sent + 1 }
        rule.onNodeWithText("Verification code").performTextInput(smsCode(number))
        rule.clickText("Verify and continue")
        // The test ends once this text shows after the resent code is verified.
        rule.waitForText("A little about you")
    }

    @Test fun numberWithoutAccessSeesTheGateWithRetryAndSignOut() {
        rule.signIn("9000000000")
        // 9000000000 is a number that meets this gate.
        rule.waitForText("This number doesn’t have pre-beta access yet.")
        // Retry checks again and, for the same number, brings the same gate back.
        rule.clickText("Retry")
        rule.waitForText("This number doesn’t have pre-beta access yet.")
        rule.clickText("Sign out")
        rule.waitForText("Send SMS code")
    }

    // The access check runs again on every return to the foreground: a number changed to one without
    // access meets the gate there.
    @Test fun returnToTheForegroundChecksAccessAgain() {
        rule.signInAndOnboard()
        rule.closeWallet()
        rule.clickText("Profile")
        rule.clickText("Change number")
        // 9000000001 is a number without access, which the gate refuses later in this test.
        rule.onNodeWithText("New mobile number").performTextInput("9000000001")
        rule.clickText("Send SMS code")
        rule.waitForText("Verification code")
        rule.onNodeWithText("Verification code").performTextInput(smsCode("9000000001"))
        rule.clickText("Verify and save")
        rule.waitForText("+91 9000000001")
        // Moving to CREATED stops the activity; going back to RESUMED is the return to the
        // foreground.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("This number doesn’t have pre-beta access yet.")
        rule.clickText("Sign out")
        rule.waitForText("Send SMS code")
    }
}

