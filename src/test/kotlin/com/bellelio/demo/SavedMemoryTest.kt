package com.bellelio.demo

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedMemoryTest {
    private val server = TestServer.fresh()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun nothingSavedLoadsEmptyThenSavesAndDeletesAfterConfirming() {
        rule.signInAndOnboard()
        rule.openSavedMemory()
        // The load's 404 leaves the editor empty and lets the first save go ahead.
        rule.waitUntil(10_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Saved memory").performTextInput("• Loves filter coffee\n• Runs on Sundays")
        rule.clickText("Save")
        rule.waitForText("Saved.")
        rule.waitForText("2/24 memory items")
        rule.clickText("Delete")
        rule.waitForText("Delete saved memory?")
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Saved memory cleared.")
        rule.waitForText("0/24 memory items")
    }

    @Test fun aSaveFromElsewhereMakesTheNextSaveAConflictThatKeepsTheEdits() {
        rule.signInAndOnboard()
        saveElsewhere(revision = 0, "Prefers tea")
        rule.openSavedMemory()
        rule.waitForText("• Prefers tea")
        // Another device saves after this screen loaded revision 1, so its save carries a stale revision.
        saveElsewhere(revision = 1, "Prefers green tea")
        rule.onNodeWithText("Saved memory").performTextInput("• Loves filter coffee\n")
        rule.clickText("Save")
        rule.waitForText("Saved memory changed. Pull down to refresh and keep your edits.")
        rule.clickText("Retry")
        rule.waitForText("Saved memory refreshed. Your edits are still in the editor.")
        rule.clickText("Save")
        rule.waitForText("Saved.")
        rule.waitForText("• Loves filter coffee", substring = true)
    }

    // Saves as another device would, straight to the server with this account's token.
    private fun saveElsewhere(revision: Long, vararg bullets: String) {
        val aria = elsewhere("catalog").getJSONArray("bots").objects().single { it.getString("name") == "Aria" }
        elsewhere("chats/${aria.getString("id")}/memory", JSONObject().put("revision", revision).put("bullets", JSONArray(bullets.toList())))
    }
}

// The pull-to-refresh indicator while the saved memory loads.
private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

// Closes the wallet sheet a new account meets at zero coins, opens Aria's chat and its saved memory from the menu.
private fun AndroidComposeTestRule<*, *>.openSavedMemory() {
    closeWallet()
    openChat("Aria, 26")
    onNodeWithContentDescription("Chat options").performClick()
    clickText("Saved memory")
    waitForText("Aria saved this about you")
}
