/*
 * Covers the profile screen in two tests. The first checks that edits survive signing out and in
 * again, and confirms photo upload and removal against the server through BotApi. The second walks
 * the wallet, policy, support and account-deletion rows. serverPhoto asks the server with no
 * cached revision, so it reads the current state. photoShown and gone poll the semantics tree
 * until a node appears or disappears.
 */
package com.bellelio.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * No revision is passed, so the answer is the stored image or a no-photo result.
     */
    private fun serverPhoto() = runBlocking { BotApi.profilePhoto(FirebaseAuth.getInstance().currentUser!!, null) }
    private fun photoShown() = rule.waitUntil(5_000) {
        rule.onAllNodes(hasContentDescription("Profile photo")).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Serves to confirm that an editor or dialog has closed, by waiting up to ten seconds for its
     * text to disappear.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    // Name, gender and dark mode are kept by the sign-in service, the server and the device, so they
    // come back after signing out and in again.
    @Test fun profileEditsSurviveSigningOutAndIn() {
        // The number is kept so the same account can sign in again below.
        val number = rule.signInAndOnboard()
        rule.closeWallet()
        rule.clickText("Profile")
        rule.waitForText("Guest")
        // The header greets with one of these lines, so any one of them counts as shown.
        rule.waitUntil {
            listOf("Good morning!", "Taking a break?", "How did your day go?", "Ready to unwind?", "Still up?")
                .any { rule.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.clickText("Edit profile")
        rule.onNodeWithText("Display name").performTextReplacement("Asha")
        rule.clickText("Choose photo")
        // Answers the document picker with a new 20×20 PNG.
        rule.pickImage()
        // The button label changes once a photo is chosen.
        rule.waitForText("Change photo")
        rule.clickText("Save")
        gone("Display name")
        rule.waitForText("Asha")
        // The server holds the JPEG the app made of the picked photo, and the header shows it decoded.
        val uploaded = serverPhoto() as ProfilePhotoResult.Image
        // FF D8 is the JPEG start-of-image marker, so the picked PNG was re-encoded before upload.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), uploaded.bytes.take(2))
        photoShown()
        rule.clickText("Gender")
        rule.waitForText("Change gender")
        rule.clickText("Man")
        rule.clickText("Save")
        gone("Change gender")
        rule.waitForText("Man")
        rule.clickText("Dark mode")
        rule.waitForText("On")
        rule.clickText("Sign out")
        rule.waitForText("Send SMS code")

        // The same number returns to the existing account, so onboarding is skipped; the balance
        // is still 0, so the wallet opens again.
        rule.signIn(number)
        rule.closeWallet()
        rule.clickText("Profile")
        for (kept in listOf("Asha", "Man", "On")) rule.waitForText(kept)
        photoShown()

        rule.clickText("Edit profile")
        rule.clickText("Remove photo")
        rule.clickText("Save")
        gone("Display name")
        // After a removal the server reports Removed rather than Unset.
        assertEquals(ProfilePhotoResult.Removed, serverPhoto())
        rule.onNodeWithContentDescription("Profile photo").assertDoesNotExist()
    }

    @Test fun walletPoliciesSupportAndDeletingTheAccount() {
        val number = rule.signInAndOnboard()
        rule.closeWallet()
        rule.clickText("Profile")
        // The Wallet row reopens the zero-balance sheet, which is closed again.
        rule.clickText("Wallet")
        rule.closeWallet()
        rule.clickText("Privacy Policy")
        rule.waitForText("What we keep")
        rule.back()
        rule.clickText("Terms & Conditions")
        rule.waitForText("Who can use FeloChat")
        rule.back()
        // Nothing on this device handles a mailto link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With activity checks on, Robolectric finds no activity for the email intent, so the app
        // shows its alert.
        rule.clickText("Contact support")
        rule.waitForText("No email app is available.")
        // The alert sits over the bottom rows until it times out.
        gone("No email app is available.")
        rule.clickText("Delete account")
        // The confirmation dialog needs its own Delete button; after it, the app is back on the
        // sign-in form.
        rule.clickText("Delete")
        rule.waitForText("Send SMS code")
        // The account is gone, so the same number starts over with onboarding.
        rule.signIn(number)
        rule.waitForText("A little about you")
    }
}

