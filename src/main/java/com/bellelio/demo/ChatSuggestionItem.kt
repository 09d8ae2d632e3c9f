package com.bellelio.demo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * One entry in the suggestion row: a button that appends its suggestion to the draft.
 */
internal class ChatSuggestionItem(
    private val items: List<Pair<String, String>>,
    private val draft: MutableState<String>,
    private val textLimit: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The first value is appended to the draft, and the second is only shown on the button.
        val (suggestion, glyph) = items[index]
        // Appends the suggestion only while the draft stays within the text limit.
        val onClick = remember(draft, suggestion, textLimit) {
            {
                val next = draft.value + suggestion
                // The limit is inclusive: with textLimit 100, a 98-char draft accepts a 2-char
                // suggestion but ignores a 3-char one, and nothing is truncated.
                if (next.length <= textLimit) {
                    draft.value = next
                }
            }
        }
        IconButton(onClick = onClick) { Text(glyph) }
    }
}
