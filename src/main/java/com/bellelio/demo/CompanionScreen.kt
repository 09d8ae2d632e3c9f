/*
 * Builds the Companions tab as a pull-to-refresh list: an optional trial banner, a "Chat" section
 * of recent conversations, then a two-column grid of companions who have no recent chat. Every
 * card is wrapped in NotificationCard, which hands the card an open callback and a menu callback;
 * a long press opens a dropdown that flips mute or check-in pause through the model. A clock state
 * ticks once a second and feeds relativeReplyTime, so the reply ages on chat cards refresh without
 * new data. All data comes from DemoModel on each recomposition, and nothing is cached between
 * frames.
 */
package com.bellelio.demo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Splits the model's companions into recent chats and the rest, and builds the lazy list; the
 * trial card sends users to the subscription screen through onViewSubscription.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CompanionScreen(
    model: DemoModel,
    onOpen: (Companion) -> Unit,
    onViewSubscription: () -> Unit,
) {
    // The loop runs for as long as this screen is composed and is cancelled with it; each
    // one-second tick recomposes readers of now, so "Just now" turns into "1 min ago" on screen.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // A companion with a recent chat is dropped from the friends grid, so it shows up only once,
    // in the Chat section.
    val chats = model.recentChats()
    val chattedIds = chats.map { it.companion.id }.toSet()
    val friends = model.companions.filter { it.id !in chattedIds }
    // Pairs friends into rows of two; for example, five friends give [[a,b],[c,d],[e]], and the
    // last row is padded further down.
    val grouped = friends.chunked(2)
    // The refresh indicator follows the model's flag, so it stays visible until the model clears
    // catalogRefreshing, not just until the gesture ends.
    val refreshing = model.catalogRefreshing

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { model.refreshCatalog(manual = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The banner is shown only when subscription data exists, the user can get a trial and
            // is not yet subscribed; otherwise the list starts at the Chat heading.
            model.subscription?.let { subscription ->
                if (subscription.trialEligible && !subscription.isSubscribed) {
                    item(key = "trial-offer") {
                        val shape = RoundedCornerShape(18.dp)
                        // The whole row is one button, and any tap on it calls onViewSubscription.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(shape)
                                .background(Panel)
                                .border(1.dp, Line, shape)
                                .clickable(role = Role.Button, onClick = onViewSubscription)
                                .padding(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight makes the text column take the leftover width, so the
                            // "View" label stays at the trailing edge.
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(
                                    text = "${subscription.trialDays} Afterglow+ trial",
                                    color = Ink,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = "Unlimited free-tier replies and App Lock",
                                    color = Muted,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Text(
                                text = "View",
                                color = Peach,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // The heading is always emitted, so the Chat section is visible even when empty.
            item(key = "chat-heading") { SectionTitle("Chat") }
            if (chats.isEmpty()) {
                item(key = "empty-chats") { EmptyChatPrompt() }
            }
            // LazyColumn needs unique keys, so each companion id must appear at most once in
            // recentChats; keying by id keeps scroll position and card state with the right
            // companion when the order changes.
            items(count = chats.size, key = { index -> "chat-${chats[index].companion.id}" }) { index ->
                val preview = chats[index]
                // The unread count is read from the model for each item as it composes, not taken
                // from the preview.
                NotificationCard(
                    model = model,
                    bot = preview.companion,
                    onOpen = { onOpen(preview.companion) },
                ) { open, openMenu ->
                    RecentChatCard(
                        preview = preview,
                        now = now,
                        unread = model.unreadCount(preview.companion.id),
                        onClick = open,
                        onLongClick = openMenu,
                    )
                }
            }
            // The heading appears if friends remain, the catalog is empty, or loading failed. For
            // example, with companions [a, b] that both have chats and no error, grouped is empty
            // and no heading shows; with an error it shows and reads "Catalog".
            if (grouped.isNotEmpty() || model.companions.isEmpty() || model.catalogError != null) {
                item(key = "friends-heading") {
                    SectionTitle(
                        if (grouped.isEmpty() && model.companions.isNotEmpty()) "Catalog"
                        else "Friends",
                    )
                }
            }
            // Rows are keyed by their first companion's id, which is unique as long as companion
            // ids are unique.
            items(count = grouped.size, key = { index -> "friends-${grouped[index].first().id}" }) { index ->
                val pair = grouped[index]
            // Each card in the row gets weight 1, so two cards split the width equally.
            Row(verticalAlignment = Alignment.CenterVertically) {
                pair.forEach { companion ->
                        NotificationCard(
                            model = model,
                            bot = companion,
                            modifier = Modifier.weight(1f),
                            onOpen = { onOpen(companion) },
                        ) { open, openMenu ->
                            FriendCard(
                                companion = companion,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = open,
                                onLongClick = openMenu,
                            )
                        }
                    }
                    // A lone last card gets an equal-weight spacer, so it stays half width like
                    // the cards above it and is not stretched across the row.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

// MainActivity names the Companions tab this way and opens the wallet with its reason.
@Composable
internal fun CompanionsScreen(model: DemoModel, onOpen: (Companion) -> Unit, onWallet: (String) -> Unit) =
    CompanionScreen(model, onOpen, onViewSubscription = { onWallet("Subscription") })

// Shown in place of the chat list until the first chat starts.
@Composable
private fun EmptyChatPrompt() {
    Text(
        text = "No chats yet. Pick a friend below to say hello.",
        color = Muted,
        fontSize = 13.sp,
    )
}

/**
 * Shared heading style for list sections; the top padding adds to the list's 10 dp item spacing.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 5.dp),
        color = Ink,
        fontSize = 23.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp,
    )
}

// Wraps a card and shows a dropdown with notification settings when the card asks for its menu.
@Composable
internal fun NotificationCard(
    model: DemoModel,
    bot: Companion,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
    content: @Composable (onOpen: () -> Unit, onMenu: () -> Unit) -> Unit,
) {
    // The menu's open state lives in each wrapper, so only the long-pressed card shows its
    // dropdown.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The content receives onOpen unchanged and a menu lambda that only sets expanded; the
        // card decides which gesture calls which.
        content(onOpen) { expanded = true }
        // The menu sits in the same Box as the card, so it drops down anchored to that card.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // The label and the new value both come from the current bot.notificationsMuted, so
            // the action is a toggle. The menu closes before the model call, so it is dismissed
            // even if the model recomposes the list.
            DropdownMenuItem(
                text = { Text(if (bot.notificationsMuted) "Unmute notifications" else "Mute notifications") },
                onClick = {
                    expanded = false
                    model.changeNotificationSetting(bot.id, "muted", !bot.notificationsMuted)
                },
            )
            // Same toggle pattern for check-ins, sent under the "paused" key with the negated
            // checkinsPaused value.
            DropdownMenuItem(
                text = { Text(if (bot.checkinsPaused) "Resume check-ins" else "Pause check-ins") },
                onClick = {
                    expanded = false
                    model.changeNotificationSetting(bot.id, "paused", !bot.checkinsPaused)
                },
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RecentChatCard(
    preview: ChatPreview,
    now: Long,
    unread: Int,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val shape = RoundedCornerShape(17.dp)
    // A tap opens the chat and a long press opens the settings menu; onLongClickLabel names that
    // long-press action for accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Panel)
            .border(1.dp, Line, shape)
            .combinedClickable(
                role = Role.Button,
                onClick = onClick,
                onLongClickLabel = "Notification settings",
                onLongClick = onLongClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(preview.companion, size = 45)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted name truncates with an ellipsis first, so the pause indicator
                // beside it stays visible.
                Text(
                    text = preview.companion.name,
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                PausedIndicator(preview.companion)
            }
            // With no reply, both the preview line here and the timestamp column below are left
            // out; a reply with a photo path shows "Photo" instead of its text.
            preview.reply?.let { reply ->
                Text(
                    text = if (reply.photoPath == null) reply.text else "Photo",
                    color = Muted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            OnlineStatus(preview.companion.online)
        }
        // The time and mute icon sit at the top of the row, not centred against the taller text
        // column.
        Column(
            modifier = Modifier.align(Alignment.Top).padding(top = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            preview.reply?.let { reply ->
                Text(
                    text = relativeReplyTime(reply.sentAt, now),
                    color = Muted,
                    fontSize = 11.sp,
                )
            }
            if (preview.companion.notificationsMuted) MutedIcon()
        }
        // No badge at zero. For example, 150 unread shows "99+", but screen readers still hear
        // "150 unread messages" from the semantics below.
        if (unread > 0) {
            Badge(containerColor = Peach, contentColor = Night) {
                Text(
                    text = if (unread > 99) "99+" else unread.toString(),
                    modifier = Modifier.semantics {
                        contentDescription = "$unread unread messages"
                    },
                )
            }
        }
    }
}

/**
 * The grid card for a companion without a recent chat, with the same tap and long-press split as
 * RecentChatCard.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FriendCard(
    companion: Companion,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // aspectRatio 0.68 sets height to width divided by 0.68; a 170 dp wide card is about 250 dp
    // tall.
    Box(
        modifier = modifier
            .aspectRatio(0.68f)
            .clip(shape)
            .background(Panel)
            .combinedClickable(
                role = Role.Button,
                onClick = onClick,
                onLongClickLabel = "Notification settings",
                onLongClick = onLongClick,
            )
            .border(1.dp, Line, shape),
    ) {
        // BiasAlignment(0, -0.62) centres the portrait horizontally and shifts it well toward the
        // top, where -1 would be the top edge.
        Portrait(
            companion = companion,
            modifier = Modifier.fillMaxSize(),
            alignment = BiasAlignment(0f, -0.62f),
        )
        // The mute icon and pause marker sit in the top-end corner on top of the portrait, because
        // Box draws later children above earlier ones.
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (companion.notificationsMuted) MutedIcon()
            PausedIndicator(companion)
        }
        // The info strip is drawn last and pinned to the bottom, so it covers the lower part of
        // the portrait on a near-opaque Night background.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .background(Night.copy(alpha = 0.95f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = "${companion.name}, ${companion.age}",
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = companion.role,
                color = Muted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            OnlineStatus(companion.online)
            // The price is shown as given, with the unit word "coin" in every case.
            Text(
                text = "${companion.price} coin per message",
                color = Muted,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun MutedIcon() {
    // A fixed 16 dp icon, used on both card types when notifications are muted.
    Image(
        painter = painterResource(R.drawable.chat_muted),
        contentDescription = "Notifications muted",
        modifier = Modifier.size(16.dp),
    )
}

@Composable
private fun PausedIndicator(bot: Companion) {
    // Nothing is emitted when check-ins run, so callers can place it without a condition of their
    // own.
    if (bot.checkinsPaused) {
        Text(
            text = "\u23F8",
            modifier = Modifier.semantics {
                contentDescription = "Check-ins paused"
            },
            color = Muted,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun OnlineStatus(online: Boolean) {
    // One colour drives both the dot and the label, so the two always match.
    val color = if (online) OnlineGreen else Muted
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(color, CircleShape))
        Text(
            text = if (online) "Online" else "Offline",
            color = color,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/**
 * Turns a reply timestamp in milliseconds into a coarse label; integer division rounds every
 * bucket down. For example, 90 minutes gives "1 hr ago", 150 gives 150/60 = "2 hrs ago", 1,500
 * gives "1 day ago" and 3,000 gives 3000/1440 = "2 days ago".
 */
private fun relativeReplyTime(sentAt: Long, now: Long): String {
    // A zero timestamp is treated as unknown and gets a fixed label, not a huge age.
    if (sentAt == 0L) return "Earlier"
    // A timestamp later than now is clamped to zero elapsed, so it reads "Just now" and never
    // shows a negative count.
    val elapsedMinutes = ((now - sentAt).coerceAtLeast(0) / 60_000)
    return when {
        elapsedMinutes == 0L -> "Just now"
        elapsedMinutes == 1L -> "1 min ago"
        elapsedMinutes < 60L -> "$elapsedMinutes mins ago"
        elapsedMinutes < 120L -> "1 hr ago"
        elapsedMinutes < 1_440L -> "${elapsedMinutes / 60} hrs ago"
        elapsedMinutes < 2_880L -> "1 day ago"
        else -> "${elapsedMinutes / 1_440} days ago"
    }
}
