/*
 * Renders a companion's profile as one of two mutually exclusive views, chosen by a saved flag: a
 * black full-screen photo viewer, or a page with a fixed header above a scrolling body. The body
 * holds the portrait, name, online status, an optional panel of text fields and the check-in
 * button. Tapping the portrait sets the flag, and the viewer's back icon or the system back
 * gesture clears it. The screen only reads companion; leaving the screen and changing check-ins
 * both go to the caller through onBack and onToggleCheckins.
 */
package com.bellelio.demo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The companion's profile page: portrait, name, online status, profile fields and the check-in toggle.
 * Tapping the portrait opens the photo full screen; back closes it again.
 */
@Composable
fun BotProfileScreen(
    companion: Companion,
    onBack: () -> Unit,
    onToggleCheckins: () -> Unit,
) {
    // rememberSaveable keeps this flag through configuration changes, so a rotated device stays in
    // the viewer rather than dropping back to the profile page.
    var viewingPhoto by rememberSaveable { mutableStateOf(false) }
    // Enabled only while the viewer is open, so on the profile page system back falls through to
    // outer handlers instead of being swallowed here; it does not call onBack.
    BackHandler(enabled = viewingPhoto) { viewingPhoto = false }

    // Full-screen photo viewer.
    if (viewingPhoto) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Portrait(
                companion,
                Modifier.fillMaxSize(),
                scale = ContentScale.Fit,
                contentDescription = "${companion.name}\u2019s profile photo",
            )
            Box(Modifier.align(Alignment.TopStart).padding(8.dp)) {
                ActionIcon(Glyph.Back, "Back to profile", { viewingPhoto = false })
            }
        }
        // Returning early means the profile page is not composed at all while the viewer shows,
        // and it is rebuilt when the flag clears.
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionIcon(Glyph.Back, "Back to chat", onBack)
            Text(
                "Bot profile",
                color = Ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(color = Line)

        // weight(1f) gives this column all height left under the header, so only the body scrolls.
        // Padding comes after verticalScroll, so the padding scrolls with the content.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The portrait only opens the viewer when there is a photo to show.
            val photoModifier = if (companion.portrait == 0 && companion.portraitUrl.isBlank()) {
                Modifier
            } else {
                // Comes after clip in the chain, so the press indication is drawn inside the
                // circle.
                Modifier.clickable(onClickLabel = "View full photo", role = Role.Button) { viewingPhoto = true }
            }
            // BiasAlignment offsets by (1 + bias) / 2 of the size difference. So -0.52 puts the
            // image 24% along that difference, for example 24dp of 100dp, where a centred image
            // would sit at 50dp. Horizontal bias 0 keeps it centred.
            Portrait(
                companion,
                Modifier.size(152.dp).clip(CircleShape).then(photoModifier),
                alignment = BiasAlignment(0f, -0.52f),
                contentDescription = "${companion.name}\u2019s profile photo",
            )
            Spacer(Modifier.height(16.dp))
            Text(
                companion.name,
                color = Ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 34.sp,
            )

            // One colour drives both the dot and the label so they always match.
            val statusColor = if (companion.online) OnlineGreen else Muted
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(6.dp).background(statusColor, CircleShape))
                Text(
                    if (companion.online) "Online" else "Offline",
                    color = statusColor,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(24.dp))

            // With both fields blank this panel has no children and takes no height, leaving just
            // the spacer before the button.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Panel)
            ) {
                if (companion.fullName.isNotBlank()) {
                    BotProfileField("Full name", companion.fullName)
                    // The divider is drawn only when both rows will appear. One row alone gets no
                    // divider.
                    if (companion.role.isNotBlank()) {
                        HorizontalDivider(color = Line)
                    }
                }
                if (companion.role.isNotBlank()) {
                    BotProfileField("About", companion.role)
                }
            }

            // This screen holds no pause state. The label follows companion.checkinsPaused, and
            // the caller must supply an updated companion after onToggleCheckins.
            TextButton(onClick = onToggleCheckins, modifier = Modifier.padding(top = 12.dp)) {
                // The text reflects the companion passed in, so it shows the new action only after
                // the caller recomposes with changed data.
                Text(if (companion.checkinsPaused) "Resume check-ins" else "Pause check-ins")
            }
        }
    }
}

/**
 * A labelled value row inside the profile panel.
 */
@Composable
private fun BotProfileField(label: String, value: String) {
    // The label sits above the value in muted, smaller text, with 4dp between them.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = Muted, fontSize = 13.sp)
        Text(value, color = Ink, fontSize = 16.sp)
    }
}
