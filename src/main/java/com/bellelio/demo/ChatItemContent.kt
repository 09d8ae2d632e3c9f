package com.bellelio.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZoneId

/**
 * One row of the conversation timeline: a day separator (when a calendar day opens) followed by
 * the bubble, and the retry actions for a retryable message.
 */
private class ChatItemContent(
    private val items: List<Message>,
    private val dateLabels: List<String?>,
    private val zone: ZoneId?,
    private val keyboard: SoftwareKeyboardController,
    private val fullPhoto: MutableState<String?>,
    private val onRetry: ((Message) -> Unit)?,
    private val onDiscardPending: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be valid for both items and dateLabels, because the two lists are read at the
        // same position.
        val message = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val label = dateLabels[index]
            // A separator opens a day only when this label differs from the previous row's. Index
            // 0 has no previous row, so the first labelled row always gets one.
            if (label != null && dateLabels.getOrNull(index - 1) != label) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Pill(label, Muted, PanelHigh)
                }
            }
            // Remembered so the bubble's photo callback keeps its identity across recompositions.
            val openPhoto: (String) -> Unit = remember(keyboard, fullPhoto) {
                { photo ->
                    keyboard.hide()
                    fullPhoto.value = photo
                }
            }
            // zone must be non-null by the time any row renders; the !! throws otherwise.
            Bubble(message, zone!!, openPhoto)
            // Without onRetry the whole action row is skipped, including Cancel.
            if (message.retryable && onRetry != null) {
                Row(modifier = Modifier.align(Alignment.End)) {
                    // Only a pending message can be discarded.
                    if (message.delivery == Delivery.Single) {
                        // Cancel appears only when a discard callback was supplied; Retry still
                        // shows.
                        onDiscardPending?.let { cancel ->
                            TextButton(
                                onClick = cancel,
                                content = { Text(stringResource(R.string.action_cancel)) },
                            )
                        }
                    }
                    TextButton({ onRetry(message) }) { Text(stringResource(R.string.action_retry)) }
                }
            }
        }
    }
}
