/*
 * Draws the chat with one companion in Compose: a header with status and an options menu, a coin
 * bar, the message timeline over a wallpaper, and a composer with emoji, attachment picking and
 * send. Messages come from DemoModel.chat, sorted by send time. A message stays hidden while it is
 * generating or inside its typing delay, and a clock loop re-runs as each delay runs out. Each
 * send goes through DemoModel.sendChat, and its SendResult decides whether the draft and
 * attachment are cleared, the wallet opens, or the attachment error shows. While fullPhoto holds a
 * path, a full-screen photo replaces the whole chat.
 */
package com.bellelio.demo

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The composer never holds more; sendChat refuses longer text with TooLong.
internal const val ChatTextLimit = 1_000

// Each button appends its emoji to the draft.
private val ChatEmojis = listOf("😊", "😂", "❤️", "🥰", "😢", "🙏", "🔥", "👍").map { it to it }

/**
 * Month names are in English whatever the device locale, and the day has no leading zero.
 */
private val DayLabel = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/**
 * The chat with one companion: its header and actions, the timeline over the chat wallpaper and
 * the composer. A send refused for coins, or any send while the chat is locked, opens the wallet.
 */
@Composable
fun ChatScreen(
    bot: Companion,
    model: DemoModel,
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onSavedMemory: () -> Unit,
    onToggleCheckins: () -> Unit,
    onWallet: (String) -> Unit,
) {
    // Read here, in composition, because the picker callback below runs outside it and needs the
    // resolver for loadPickedAttachment.
    val resolver = LocalContext.current.contentResolver
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // Remembered, so the zone is read once while the screen stays composed; every day label and
    // timeline row uses this same zone.
    val zone = remember { ZoneId.systemDefault() }
    // One text serves both wallet paths: a locked chat caught before sending and a NeedsCoins
    // refusal from the model.
    val walletReason = "Keep chatting with ${bot.name}"
    // Saveable, so FeloChatApp's per-chat state holder keeps the draft and a picked attachment
    // while the profile or saved memory covers the chat.
    val draft = rememberSaveable { mutableStateOf("") }
    // Kind and uri are kept apart; the preview and the built ChatAttachment count an attachment
    // only when both are non-null.
    val attachmentKind = rememberSaveable { mutableStateOf<AttachmentKind?>(null) }
    val attachmentUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val attachmentError = remember { mutableStateOf(false) }
    // Handed to the attachment menu along with the picker; the picker's callback reads it to learn
    // which kind the finished pick was meant to be.
    val requestedKind = remember { mutableStateOf(AttachmentKind.Photo) }
    val showAttachments = remember { mutableStateOf(false) }
    val showEmojis = remember { mutableStateOf(false) }
    // Holds a file path, not a Uri; any non-null value swaps the chat for the full-screen photo
    // below.
    val fullPhoto = rememberSaveable { mutableStateOf<String?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // OpenDocument lets the user pick any document; the result arrives in this callback on the
    // main thread, outside composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A cancelled pick gives null and keeps whatever was attached before.
        if (uri != null) {
            scope.launch {
                // A type lookup that throws leaves the slot as it was and shows the error.
                runCatching {
                    loadPickedAttachment(requestedKind.value, uri, resolver, attachmentKind, attachmentUri, attachmentError)
                }.onFailure { attachmentError.value = true }
            }
        }
    }

    // A reply that is still generating, or inside its typing delay, stays hidden behind the typing
    // indicator; now moves on when the nearest delay ends, which reveals it.
    val messages = model.chat(bot).sortedWith(MessageSentAtComparator())
    // Kept as state so each update recomposes and re-filters rows against the new time.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the list, so every new list restarts the loop. Example: two replies with 300 ms and
    // 1200 ms left wait 300 ms, update now, then wait about 900 ms for the second. Once no delay
    // is left, the loop breaks.
    LaunchedEffect(messages) {
        now = System.currentTimeMillis()
        while (true) {
            val wait = messages.map { it.typingDelay(now) }.filter { it > 0L }.minOrNull() ?: break
            delay(wait)
            now = System.currentTimeMillis()
        }
    }
    // Only these messages are drawn. Hidden ones reappear through the now updates above or a newer
    // list from the model.
    val rows = messages.filter { !it.generating && it.typingDelay(now) == 0L }
    // True whenever anything is held back; it drives the "typing…" header and disables Send.
    val typing = rows.size < messages.size
    val today = LocalDate.now(zone)
    // Index-aligned with rows; an entry is null for a message whose sentAt is 0.
    val dateLabels = rows.map { dayLabel(it.sentAt, zone, today) }
    val hasOlder = model.hasOlder(bot.id)
    // The "Load older messages" button is item 0 when shown, so message indexes shift by one.
    val olderRows = if (hasOlder) 1 else 0
    // Keyed on the newest row, so the list follows new messages but not older pages loading above.
    LaunchedEffect(rows.lastOrNull()?.id) {
        // Example: with older pages and 5 rows, this scrolls to index 1 + 4 = 5, the newest
        // message.
        if (rows.isNotEmpty()) listState.scrollToItem(olderRows + rows.lastIndex)
    }

    fun send() {
        // A locked chat opens the wallet the same way a send refused for coins does.
        if (!model.canChat(bot)) {
            onWallet(walletReason)
            return
        }
        // No ChatAttachment is built unless both the uri and the kind are set.
        val attachment = attachmentUri.value?.let { uri -> attachmentKind.value?.let { ChatAttachment(uri, it) } }
        scope.launch {
            // The text is trimmed here; the draft is already capped at ChatTextLimit, so TooLong
            // comes back only if that cap and sendChat's check disagree.
            when (model.sendChat(bot, draft.value.trim(), attachment)) {
                SendResult.Sent -> {
                    // Draft and attachment clear only on Sent; each other result leaves them for
                    // another try.
                    draft.value = ""
                    attachmentUri.value = null
                    attachmentKind.value = null
                }
                SendResult.NeedsCoins -> onWallet(walletReason)
                // sendChat returns this when it couldn't copy the picked uri into app storage; the
                // attachment stays, so the user can remove or replace it.
                SendResult.AttachmentUnavailable -> attachmentError.value = true
                // The draft stays, to be sent once the reply is in.
                SendResult.Typing, SendResult.TooLong -> Unit
            }
        }
    }

    // Enabled only while a photo is showing, so otherwise Back falls through to the screen's other
    // handlers.
    BackHandler(enabled = fullPhoto.value != null) { fullPhoto.value = null }
    val photo = fullPhoto.value
    if (photo != null) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The stored path is wrapped back into a file Uri so the shared photo preview can draw
            // it.
            PhotoPreview(ChatAttachment(Uri.fromFile(File(photo)), AttachmentKind.Photo))
            Box(Modifier.align(Alignment.TopStart).padding(8.dp)) {
                ActionIcon(Glyph.Close, "Close photo", { fullPhoto.value = null })
            }
        }
        // The remembered state above stays, so closing the photo returns to the same chat.
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(Panel).padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionIcon(Glyph.Back, "Back", onBack)
            Row(
                Modifier.weight(1f).clickable(onClickLabel = "View profile", role = Role.Button, onClick = onProfile),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(bot, size = 40)
                Column {
                    Text(
                        bot.name,
                        color = Ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Typing takes precedence over online status, and both are shown in green.
                    Text(
                        when {
                            typing -> "typing…"
                            bot.online -> "Online"
                            else -> "Offline"
                        },
                        color = if (typing || bot.online) OnlineGreen else Muted,
                        fontSize = 12.sp,
                    )
                }
            }
            Box {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = "Chat options")
                }
                // Read on each composition, so the Clear item relabels and disables itself until
                // the model's clearChat job finishes.
                val clearing = model.isClearingChat(bot.id)
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(text = { Text("View profile") }, onClick = { showMenu = false; onProfile() })
                    DropdownMenuItem(text = { Text("Saved memory") }, onClick = { showMenu = false; onSavedMemory() })
                    DropdownMenuItem(
                        text = { Text(if (bot.notificationsMuted) "Unmute notifications" else "Mute notifications") },
                        onClick = {
                            showMenu = false
                            model.changeNotificationSetting(bot.id, "muted", !bot.notificationsMuted)
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(if (bot.checkinsPaused) "Resume check-ins" else "Pause check-ins") },
                        onClick = { showMenu = false; onToggleCheckins() },
                    )
                    DropdownMenuItem(
                        text = { Text(if (clearing) "Clearing chat…" else "Clear chat") },
                        onClick = { showMenu = false; model.clearChat(bot.id) },
                        enabled = !clearing,
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().background(Panel).padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Pill("${bot.price} coin per message", Gold, PanelHigh, Glyph.Coin)
            // Only exactly 1 uses the singular; 0 and any larger balance read "coins".
            Text(if (model.balance == 1) "1 coin" else "${model.balance} coins", color = Muted, fontSize = 12.sp)
        }

        Box(Modifier.weight(1f).fillMaxWidth().background(ChatBackground)) {
            // Decorative only, so it has no content description; Crop fills the box and trims the
            // overflow.
            Image(
                painterResource(ChatWallpaper),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // Builds a renderer that the items block calls by index. Retry goes to retryChat, and
            // discarding drops the outbox entry and its error.
            val row = ChatItemContent(
                items = rows,
                dateLabels = dateLabels,
                zone = zone,
                keyboard = keyboard,
                fullPhoto = fullPhoto,
                onRetry = { model.retryChat(bot.id, it) },
                onDiscardPending = { model.discardPending(bot.id) },
            )
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (hasOlder) {
                    // The fixed key keeps the button distinct from message keys, which are ids or
                    // "row-<index>".
                    item(key = "older") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            TextButton(onClick = { model.loadOlder(bot.id) }) { Text("Load older messages") }
                        }
                    }
                }
                // Messages without an id fall back to their position for a key.
                items(
                    count = rows.size,
                    key = ChatItemKey({ index, item -> (item as Message).id.ifEmpty { "row-$index" } }, rows),
                    contentType = chatContentType(rows, chatNullContentType),
                ) { index -> row(this, index) }
            }
        }

        Column(
            Modifier.fillMaxWidth().background(Panel).padding(horizontal = 6.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Retry and Cancel sit on the failed message itself; this says what went wrong.
            model.chatError(bot.id)?.let { Text(it, color = Peach, fontSize = 13.sp) }
            val uri = attachmentUri.value
            val kind = attachmentKind.value
            // The preview shows only when both halves of the attachment are present, the same rule
            // send uses.
            if (uri != null && kind != null) {
                Box {
                    AttachmentPreview(ChatAttachment(uri, kind))
                    Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                        ActionIcon(
                            Glyph.Close,
                            "Remove attachment",
                            {
                                // Clears both halves together, so a later send can't pair a stale
                                // kind with no uri.
                                attachmentUri.value = null
                                attachmentKind.value = null
                            },
                        )
                    }
                }
            }
            // Set by a pick that fails or by an AttachmentUnavailable send; it does not clear when
            // the attachment is removed.
            if (attachmentError.value) {
                Text("That attachment is unavailable. Choose another.", color = Peach, fontSize = 13.sp)
            }
            if (showEmojis.value) {
                // Gets the draft and the limit, so an appended emoji lands in the same text the
                // field edits.
                val emoji = ChatSuggestionItem(ChatEmojis, draft, ChatTextLimit)
                LazyRow { items(ChatEmojis.size) { index -> emoji(this, index) } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The call returns a composable function, which the trailing () invokes in place
                // within this Row.
                EmojiToggleButton(keyboard, showEmojis)()
                AttachmentMenuContent(keyboard, showAttachments, picker, requestedKind)()
                OutlinedTextField(
                    value = draft.value,
                    // Input past the limit is dropped whole, so the draft never exceeds it.
                    onValueChange = { if (it.length <= ChatTextLimit) draft.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp),
                )
                // Enabled by text or a uri alone; the kind is only checked when send builds the
                // attachment.
                IconButton(
                    onClick = ::send,
                    // Disabled while the companion types, since the model would refuse it anyway.
                    enabled = !typing && (draft.value.isNotBlank() || uri != null),
                ) {
                    // The button holds only a drawn glyph, so the label for accessibility services
                    // is set here.
                    Box(Modifier.semantics { contentDescription = "Send" }) {
                        Symbol(Glyph.Send, tint = Peach)
                    }
                }
            }
        }
    }
}

/** The day separator text in the user's zone; an unknown time (0) gets none. */
private fun dayLabel(sentAt: Long, zone: ZoneId, today: LocalDate): String? {
    // A sentAt of 0 marks a message with no known time; returning null gives it no separator.
    if (sentAt == 0L) return null
    val day = Instant.ofEpochMilli(sentAt).atZone(zone).toLocalDate()
    // Compares calendar days in the given zone: a message from the previous day reads "Yesterday",
    // and one from two days back gets the formatted date.
    return when (day) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> day.format(DayLabel)
    }
}
