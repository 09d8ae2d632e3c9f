/*
 * Renders the experts catalogue and a single expert's profile with Jetpack Compose. ExpertsScreen
 * reads the model's expert list and groups it by lowercased category. It then emits a
 * pull-to-refresh lazy list: a heading, an optional status line, and for each category a header
 * followed by ExpertCard rows. Tapping a card or its Chat button passes that Companion to the
 * caller's callbacks. Each card's specialty tag is coloured by the expert's position in the full
 * list, so the colour does not depend on grouping. ExpertProfile shows large media, name, online
 * state, specialty, tags and role, plus optional controls that appear only when their callbacks
 * are supplied.
 */
package com.bellelio.demo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpertsScreen(model: DemoModel, onConsult: (Companion) -> Unit, onMessage: (Companion) -> Unit) {
    val experts = model.experts
    // Assumes every entry has a non-null expert spec, since `!!` throws otherwise. groupBy keeps
    // categories and their members in first-seen order, so "Music" and "music" share one group.
    val grouped = experts.groupBy { it.expert!!.category.lowercase(Locale.ROOT) }
    // Maps each id to its position in the ungrouped list, rebuilt only when the experts value
    // changes. If an id repeats, associate keeps the last index.
    val indices = remember(experts) { experts.withIndex().associate { it.value.id to it.index } }
    PullToRefreshBox(
        isRefreshing = model.catalogRefreshing,
        onRefresh = { model.refreshCatalog(true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "heading") {
                Heading("experts", 52)
            }
            // A catalog error takes priority. Otherwise a loading message shows until the first
            // load finishes, and the empty message shows only once loaded with no groups. Null
            // omits the status row entirely.
            val status = model.catalogError
                ?: if (!model.catalogLoaded) "Loading experts…" else if (grouped.isEmpty()) "No experts have been published yet." else null
            if (status != null) {
                item(key = "status") { Text(status, color = Muted) }
            }
            for ((category, group) in grouped) {
                // The "category-" prefix keeps these keys apart from the fixed "heading" and
                // "status" keys.
                item(key = "category-$category") {
                    Text(
                        text = group.first().expert!!.category.uppercase(Locale.ROOT),
                        modifier = Modifier.padding(top = 10.dp),
                        color = Muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.7.sp,
                    )
                }
                // Rows are keyed by expert id so their state follows the expert when the list
                // reorders. Ids must be unique across all groups because LazyColumn rejects
                // duplicate keys.
                items(group.size, key = { group[it].id }) { idx ->
                    val expert = group[idx]
                    // indices was built from the same experts list as grouped, so getValue finds
                    // every id here.
                    ExpertCard(expert, indices.getValue(expert.id), onOpen = { onConsult(expert) }, onChat = { onMessage(expert) })
                }
            }
        }
    }
}

@Composable
private fun ExpertCard(expert: Companion, index: Int, onOpen: () -> Unit, onChat: () -> Unit) {
    // Entries without an expert spec render no card at all.
    val spec = expert.expert ?: return
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Panel)
            .border(1.dp, Line, shape)
            .clickable(onClickLabel = "View ${expert.name}’s profile", role = Role.Button, onClick = onOpen)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(width = 82.dp, height = 108.dp)
                .clip(RoundedCornerShape(11.dp)),
        ) {
            // A vertical bias of -0.38 shifts the crop toward the upper part of the image inside
            // the 82×108 dp frame.
            Portrait(expert, Modifier.fillMaxSize(), BiasAlignment(0f, -0.38f))
            // The status dot is drawn over the portrait's bottom-end corner, inset by 6 dp and
            // outlined so it stands out from the photo.
            if (expert.online) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(10.dp)
                        .background(OnlineGreen, CircleShape)
                        .border(1.dp, Night, CircleShape),
                )
            }
        }
        // weight(1f) gives the text column whatever row width remains after the portrait and the
        // 12 dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = expert.name,
                color = Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            ExpertSpecialtyTag(spec.specialty, index)
            Text(
                text = expert.role,
                color = Muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Button(
                onClick = onChat,
                modifier = Modifier.align(Alignment.End),
                colors = ButtonDefaults.buttonColors(containerColor = Lilac, contentColor = Night),
                contentPadding = PaddingValues(start = 14.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
            ) {
                Text("Chat", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Spacer(Modifier.width(5.dp))
                // The "Chat" text already labels the button, so the icon carries no description.
                Icon(afterglowIcon(Glyph.Send), contentDescription = null, modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * The glyph as a 24-unit vector for Material's Icon, stroked the way Symbol draws it; Icon's tint
 * replaces the stroke colour.
 */
@Composable
internal fun afterglowIcon(glyph: Glyph): ImageVector = remember(glyph) {
    ImageVector.Builder(glyph.name, 24.dp, 24.dp, 24f, 24f)
        .addPath(
            addPathNodes(glyph.path),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.65f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        .build()
}

/**
 * Matches each run of non-whitespace characters, i.e. one raw word.
 */
private val SpecialtyWords = Regex("\\S+")

@Composable
private fun ExpertSpecialtyTag(specialty: String, index: Int) {
    // Punctuation is trimmed from both ends of each word, words that were only punctuation are
    // dropped, and the first two survivors are kept. Example: "Sleep & stress coaching" gives
    // "Sleep", "", "stress", and the label becomes "SLEEP STRESS".
    val label = remember(specialty) {
        SpecialtyWords.findAll(specialty)
            .map { it.value.trim { character -> !character.isLetterOrDigit() } }
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString(" ")
            .uppercase(Locale.ROOT)
    }
    // A blank or punctuation-only specialty shows no tag.
    if (label.isEmpty()) return

    // The theme is inferred from the panel colour rather than passed in.
    val darkTheme = Panel.luminance() < 0.5f
    // Steps hue by the golden angle so neighbouring indices land far apart. Index 0 gives 270°,
    // index 1 gives 407.508 % 360 = 47.508°, and index 2 gives 185.016°.
    val hue = ((index * 137.508 + 270.0) % 360.0).toFloat()
    // On a dark panel the border and text use lighter shades, and on a light panel darker ones,
    // keeping the same hue.
    val border = Color.hsl(hue, 0.94f, if (darkTheme) 0.76f else 0.47f)
    val foreground = Color.hsl(hue, 0.80f, if (darkTheme) 0.70f else 0.28f)
    val shape = RoundedCornerShape(4.dp)
    // The draw modifier is remembered per border colour. Two translucent strokes, 6 dp then 3 dp
    // wide, are centred on the tag outline, so half their width spills outside the tag as a soft
    // halo.
    val glow = remember(border) {
        Modifier.drawBehind {
            val radius = CornerRadius(4.dp.toPx())
            drawRoundRect(border.copy(alpha = 0.10f), cornerRadius = radius, style = Stroke(6.dp.toPx()))
            drawRoundRect(border.copy(alpha = 0.18f), cornerRadius = radius, style = Stroke(3.dp.toPx()))
        }
    }
    // glow comes first in the chain, so its halo is drawn behind the tinted background, border and
    // padding.
    Text(
        text = label,
        modifier = glow
            .background(border.copy(alpha = 0.12f), shape)
            .border(1.dp, border.copy(alpha = 0.86f), shape)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = foreground,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp,
        lineHeight = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExpertProfile(
    expert: Companion,
    onBack: () -> Unit,
    onToggleCheckins: (() -> Unit)? = null,
    onMessage: (() -> Unit)? = null,
) {
    // Without an expert spec the profile renders nothing.
    val spec = expert.expert ?: return
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        // weight(1f) lets the scrolling content fill the height left above the pinned message
        // button.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(PanelHigh),
            ) {
                // Media height is 1.2 × the available width, clamped to 280–540 dp. A 360 dp width
                // gives 432 dp, while 600 dp would give 720 dp and is capped at 540 dp.
                val height = (maxWidth * 1.20f).coerceIn(280.dp, 540.dp)
                Box(Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.TopStart) {
                    // Still portrait, shown on its own or as the video's placeholder.
                    val photo: @Composable () -> Unit = {
                        Portrait(
                            expert,
                            Modifier.matchParentSize(),
                            BiasAlignment(0f, -0.48f),
                            contentDescription = "${expert.name}’s profile photo",
                        )
                    }
                    // When a video path exists, the still photo is passed along as the video's
                    // placeholder.
                    if (spec.videoPath == null) photo() else ExpertVideo(spec.videoPath, Modifier.matchParentSize(), photo)
                    // Drawn after the media, so it sits on top. It is clear down to 52% of the
                    // height, then fades to 76% black at the bottom.
                    Box(
                        Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    0.52f to Color.Transparent,
                                    1.00f to Color.Black.copy(alpha = 0.76f),
                                ),
                            ),
                    )
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .semantics { contentDescription = if (onMessage == null) "Back to chat" else "Back to experts" },
                    ) {
                        Icon(afterglowIcon(Glyph.Back), contentDescription = null, tint = Color.White)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Heading(expert.name, 32, Modifier.weight(1f))
                // The status pill uses green text when online and muted text when offline, both on
                // the same raised panel colour.
                Pill(if (expert.online) "Online" else "Offline", if (expert.online) OnlineGreen else Muted, PanelHigh)
            }
            Text(spec.specialty, color = Lilac, fontWeight = FontWeight.SemiBold)
            if (spec.tags.isNotEmpty()) {
                // FlowRow wraps tags onto extra lines instead of clipping them.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (tag in spec.tags) Pill(tag, Ink, PanelHigh)
                }
            }
            Text(expert.role, color = Muted)
            // The check-in toggle appears only when a callback is given. Its label reflects the
            // current paused state.
            if (onToggleCheckins != null) {
                TextButton(onClick = onToggleCheckins) {
                    Text(if (expert.checkinsPaused) "Resume check-ins" else "Pause check-ins")
                }
            }
        }
        // Placed outside the scrolling column, so the message button stays visible at the bottom.
        if (onMessage != null) {
            PrimaryButton(
                "Start talking to ${expert.name}",
                onMessage,
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                glyph = Glyph.Chat,
            )
        }
    }
}
