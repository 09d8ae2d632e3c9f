/*
 * Hides the soft keyboard, if there is one, and then flips the shared showEmojis state that its
 * owner passes in.
 */
package com.bellelio.demo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

/** The emoji button: hides the keyboard and toggles the emoji picker. */
internal class EmojiToggleButton(
  private val keyboard: SoftwareKeyboardController?,
  private val showEmojis: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // The click lambda stays the same across recompositions until the keyboard or the state object
    // changes, and it reads the value at click time, so each tap reverses the last one.
    val toggle = remember(keyboard, showEmojis) {
      { keyboard?.hide(); showEmojis.value = !showEmojis.value }
    }
    IconButton(onClick = toggle) {
      Icon(Icons.Outlined.EmojiEmotions, contentDescription = "Emoji")
    }
  }
}
