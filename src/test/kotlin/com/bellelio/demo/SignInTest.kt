package com.bellelio.demo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun signInScreenShowsPhoneFormAndOpensPolicies() {
        rule.onNodeWithText("Sign in").assertIsDisplayed()
        // The +91 prefix shows once the number field has focus.
        rule.onNodeWithText("Mobile number").performClick()
        rule.waitForText("+91 ", substring = true)
        rule.onNodeWithText("Terms").performClick()
        rule.waitForText("Terms & Conditions")
    }

    @Test fun wrongCodeIsRefusedAndRightCodeSignsIn() {
        val number = freshNumber()
        rule.requestCode(number)
        // The wrong code is "000000", unless the real code is "000000"; then it is "111111".
        rule.onNodeWithText("Verification code").performTextInput(if (smsCode(number) == "000000") "111111" else "000000")
        rule.onNodeWithText("Verify and continue").performClick()
        rule.waitForText("That code is incorrect. Try again.")
        // The field is cleared first, because performTextInput adds text to what is already there.
        rule.onNodeWithText("Verification code").performTextClearance()
        rule.onNodeWithText("Verification code").performTextInput(smsCode(number))
        rule.onNodeWithText("Verify and continue").performClick()
        // A new account goes straight to onboarding after a correct code.
        rule.waitForText("A little about you")
    }
}
