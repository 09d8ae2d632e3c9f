/*
 * A Robolectric test that opens a companion's profile from the chat header and checks its details,
 * its photo viewer and the check-in toggle. Each step waits for UI text, and the toggle's result
 * is confirmed against the server by asking for the catalog through BotApi as the signed-in user.
 * runBlocking lets that suspend request be made from the test thread.
 */
package com.bellelio.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionProfileTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun chatHeaderOpensTheProfileWhosePhotoAndCheckInsWork() {
        rule.signInAndOnboard()
        rule.closeWallet()
        rule.openChat("Aria, 26")
        rule.onNodeWithText("Aria").performClick()
        // The profile shows the full name, where the chat header shows only the first name.
        rule.waitForText("Aria Mehta")
        rule.onNodeWithText("Friend who listens").assertExists()
        // The described image only appears once PortraitCache has fetched and decoded the portrait.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription("Aria’s profile photo").fetchSemanticsNodes().isNotEmpty()
        }
        // Opening the photo and coming back through "Back to profile" shows the viewer and its way
        // back both work.
        rule.onNodeWithContentDescription("Aria’s profile photo").performClick()
        rule.onNodeWithContentDescription("Back to profile").performClick()
        rule.clickText("Pause check-ins")
        rule.waitForText("Resume check-ins")
        // The label follows the server's answer; a fresh catalog shows the server kept it.
        val catalog = runBlocking { BotApi.request(FirebaseAuth.getInstance().currentUser!!, "catalog") }
        // single fails unless exactly one bot is named Aria, and that bot must be stored as
        // paused.
        assertTrue(catalog.getJSONArray("bots").objects().single { it.getString("name") == "Aria" }.getBoolean("paused"))
        rule.clickText("Resume check-ins")
        // Resuming flips the label back, so the toggle works in both directions.
        rule.waitForText("Pause check-ins")
    }
}

