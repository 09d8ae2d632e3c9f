/*
 * Renders one conversation row for a lazy list: a centered day pill when the date label changes,
 * the message bubble, and retry or cancel buttons for retryable messages. ChatItemContent holds
 * the shared message list, the per-index date labels, the zone and the callbacks, and is invoked
 * once per index from a LazyItemScope. It passes Bubble a remembered photo opener that hides the
 * keyboard and writes the tapped path into the shared fullPhoto state. Bubble aligns the message
 * by sender, shows a stored photo or else the picked attachment, then the text, the time in the
 * given zone and the delivery ticks.
 */
package com.bellelio.demo

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Twelve-hour clock with an AM/PM marker; the ENGLISH locale keeps that marker the same whatever
 * the device locale is.
 */
private val BubbleTime = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

/**
 * One row of the conversation timeline: a day separator (when a calendar day opens) followed by
 * the bubble, and the retry actions for a retryable message.
 */
internal class ChatItemContent(
    private val items: List<Message>,
    private val dateLabels: List<String?>,
    private val zone: ZoneId?,
    private val keyboard: SoftwareKeyboardController?,
    private val fullPhoto: MutableState<String?>,
    private val onRetry: ((Message) -> Unit)?,
    private val onDiscardPending: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items and dateLabels are read at the same index, so both lists must be longer than index
        // or this throws.
        val message = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val label = dateLabels[index]
            // A pill appears only where the label differs from the previous row's. With labels
            // [Today, Today, null], index 0 shows it because getOrNull(-1) is null, index 1 skips
            // it, and index 2 has no label.
            if (label != null && dateLabels.getOrNull(index - 1) != label) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Pill(label, Muted, PanelHigh)
                }
            }
            // Remembered so the bubble's photo callback keeps its identity across recompositions.
            val openPhoto: (String) -> Unit = remember(keyboard, fullPhoto) {
                { photo ->
                    keyboard?.hide()
                    // Setting fullPhoto is a state write, so composables reading it recompose with
                    // the tapped path.
                    fullPhoto.value = photo
                }
            }
            // zone must be set by the time a row is composed; a null zone makes the !! throw.
            Bubble(message, zone!!, openPhoto)
            // The buttons show only when the message is retryable and a retry handler exists; a
            // null onRetry hides the whole row, cancel included.
            if (message.retryable && onRetry != null) {
                Row(modifier = Modifier.align(Alignment.End)) {
                    // Only a pending message can be discarded.
                    if (message.delivery == Delivery.Single) {
                        // A null onDiscardPending drops the cancel button but keeps retry.
                        onDiscardPending?.let { cancel ->
                            TextButton(
                                onClick = cancel,
                                content = { Text(stringResource(R.string.action_cancel)) },
                            )
                        }
                    }
                    // Retry passes this row's message to the handler, while discard takes no
                    // argument.
                    TextButton({ onRetry(message) }) { Text(stringResource(R.string.action_retry)) }
                }
            }
        }
    }
}

/**
 * One message: the user's on the right in OutgoingBubble with its delivery ticks, the companion's
 * on the left. A photo opens full screen through openPhoto.
 */
@Composable
private fun Bubble(message: Message, zone: ZoneId, openPhoto: (String) -> Unit) {
    val outgoing = message.fromUser
    // Outgoing messages sit at the end edge and incoming ones at the start edge; the bubble itself
    // is capped at 300dp wide.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (outgoing) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (outgoing) OutgoingBubble else Panel)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val photo = message.photoPath
            if (photo != null) {
                // A stored photoPath wins over the attachment, and tapping it passes that same
                // path to openPhoto.
                Box(Modifier.clickable(onClickLabel = "View photo", role = Role.Button) { openPhoto(photo) }) {
                    // The local path is wrapped as a file URI so the preview used for picked
                    // attachments can render it.
                    AttachmentPreview(ChatAttachment(Uri.fromFile(File(photo)), AttachmentKind.Photo))
                }
            } else {
                // Until the server has stored the photo, the picked attachment itself is shown.
                message.attachment?.let { AttachmentPreview(it) }
            }
            // Blank text, such as whitespace under a photo, draws no text line.
            if (message.text.isNotBlank()) Text(message.text, color = Ink, fontSize = 15.sp)
            Row(
                Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An unknown sentAt (0) falls back to the message's own display label.
                val time = if (message.sentAt > 0L) {
                    // A sentAt of 0 uses message.time, while a positive epoch-millisecond value is
                    // formatted in zone, for example as 3:07 PM.
                    Instant.ofEpochMilli(message.sentAt).atZone(zone).format(BubbleTime)
                } else {
                    message.time
                }
                Text(time, color = Muted, fontSize = 11.sp)
                // A null delivery draws no ticks. Single draws one check, Double and Blue draw
                // two, and Blue draws them in the read colour.
                message.delivery?.let { delivery ->
                    Text(
                        if (delivery == Delivery.Single) "\u2713" else "\u2713\u2713",
                        modifier = Modifier.semantics {
                            // Screen readers get a word for each state, since the check glyphs
                            // alone don't tell Double from Blue.
                            contentDescription = when (delivery) {
                                Delivery.Single -> "Sent"
                                Delivery.Double -> "Delivered"
                                Delivery.Blue -> "Read"
                            }
                        },
                        color = if (delivery == Delivery.Blue) ReadReceipt else Muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
