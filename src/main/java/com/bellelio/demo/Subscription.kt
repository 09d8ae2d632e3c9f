package com.bellelio.demo

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import java.io.File
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * getInt and getBoolean throw JSONException when a pricing or flag field is missing or of the
 * wrong type, so an incomplete payload never produces an offer. The remaining fields fall back to
 * null.
 */
fun JSONObject.subscriptionOffer(): SubscriptionOffer = SubscriptionOffer(
    trialCoins = getInt("trialCoins"),
    monthlyCoins = getInt("monthlyCoins"),
    trialRupees = getInt("trialRupees"),
    monthlyRupees = getInt("monthlyRupees"),
    trialEligible = getBoolean("trialEligible"),
    enabled = getBoolean("enabled"),
    status = when {
        // The isNull check comes first because a JSON null makes optString return the text "null".
        // A missing key also yields null here.
        isNull("status") -> null
        else -> optString("status")
    },
    nextCharge = optLong("nextCharge").takeIf { it > 0L },
    videoRevision = optString("videoRevision").takeIf { it.matches(Regex("[a-f0-9]{64}")) },
    tier = when (optString("tier")) {
        "free" -> MembershipTier.Free
        "trial" -> MembershipTier.Trial
        "premium" -> MembershipTier.Premium
        else -> null
    },
)

/**
 * The locale is fixed, so coin counts are grouped the same way whatever the device locale is. For
 * example, 1000 is shown as "1,000".
 */
internal fun coins(amount: Int): String =
    NumberFormat.getIntegerInstance(Locale.forLanguageTag("en-IN")).format(amount)

@Composable
private fun UpiApps() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(R.drawable.upi_google_pay),
            contentDescription = "Google Pay",
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)),
        )
        Image(
            painter = painterResource(R.drawable.upi_phonepe),
            contentDescription = "PhonePe",
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)),
        )
        Image(
            painter = painterResource(R.drawable.upi_bhim),
            contentDescription = "BHIM UPI",
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)),
        )
        Image(
            painter = painterResource(R.drawable.upi_paytm),
            contentDescription = "Paytm",
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)),
        )
    }
}

@Composable
internal fun TrialBanner(offer: SubscriptionOffer, onOpen: () -> Unit) {
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = panel,
        border = BorderStroke(1.dp, gold.copy(alpha = 0.4f)),
    ) {
        Row(
            Modifier
                .background(
                    Brush.horizontalGradient(
                        listOf(gold.copy(alpha = 0.13f), panel),
                    ),
                )
                .padding(horizontal = 15.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(38.dp)
                    .background(gold.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Symbol(Glyph.Coin, gold, size = 22) }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    "Activate your ₹${offer.trialRupees} trial",
                    color = ink,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${coins(offer.trialCoins)} coins for one month, then ₹${offer.monthlyRupees}/month",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            Symbol(Glyph.Arrow, gold, size = 17)
        }
    }
}

/**
 * Bottom sheet offering the membership, with a confirmation dialog for cancelling auto-renewal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubscriptionSheet(
    model: DemoModel,
    onCheckout: () -> Unit,
    onClose: () -> Unit,
) {
    val appName = stringResource(R.string.app_name)
    val offer = model.subscription
    // A null isSubscribed counts as not subscribed, so an eligible user still sees the trial copy
    // when that value is unknown.
    val showTrial = offer?.trialEligible == true && offer.isSubscribed != true
    var confirmCancel by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time the sheet enters composition and does not run again
    // on recomposition.
    LaunchedEffect(Unit) { model.loadPaywallVideo() }

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = panel,
        contentColor = ink,
    ) {
        Column(
            Modifier
                .padding(start = 22.dp, end = 22.dp, bottom = 30.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val video = model.paywallVideo
            when {
                video != null -> SubscriptionVideo(video)
                // Fallback graphic when no video is available.
                else -> Image(
                    painter = painterResource(R.drawable.paywall_still),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.6f)
                        .clip(RoundedCornerShape(18.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(
                if (offer == null) "Membership unavailable" else "Unlock $appName Premium",
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontFamily = newsreader,
                    fontSize = 31.sp,
                    lineHeight = 33.sp,
                ),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                when {
                    // The null case must stay first, because the later branches rely on offer
                    // being smart-cast to non-null.
                    offer == null -> "The membership service is temporarily unavailable. Please try again shortly."
                    offer.isSubscribed == true -> "Your Premium membership is active."
                    showTrial -> "Read every day and collect ${coins(offer.trialCoins)} coins during your first month."
                    else -> "Read any day by returning to a steady daily rhythm."
                },
                color = muted,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            // Branch order matters. While busy, only the spinner shows and every action is hidden.
            // A subscribed offer is checked before status, so a non-null status means auto-pay
            // when subscribed and a pending charge otherwise.
            if (model.subscriptionBusy) {
                CircularProgressIndicator(color = gold)
            } else if (offer?.isSubscribed == true) {
                Text("Premium active", color = gold, fontWeight = FontWeight.Bold)
                // nextCharge is in epoch seconds, shown as a UTC date.
                offer.nextCharge?.let { epochSeconds ->
                    Text(
                        "Next renewal ${Instant.ofEpochSecond(epochSeconds).atZone(ZoneOffset.UTC).toLocalDate().format(DateTimeFormatter.ofPattern("d MMMM yyyy"))}",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                // Only offered when there is an auto-pay status to cancel.
                if (offer.status != null) {
                    TextButton(
                        onClick = { confirmCancel = true },
                        enabled = !model.subscriptionBusy,
                    ) { Text("Cancel auto-renewal") }
                }
            } else if (offer?.status != null) {
                // A charge is still pending, so checkout stays hidden.
                Text("Activating your membership…", color = gold, fontWeight = FontWeight.Bold)
                Text(
                    "Your payment is being confirmed. Try again in a few minutes — checkout is locked until the result is known, so you cannot be charged twice.",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center,
                )
            } else {
                // With no offer, the button stays disabled and the disclosure below is skipped.
                Button(
                    onClick = onCheckout,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = offer != null,
                    shape = RoundedCornerShape(999.dp),
                    colors = btn(gold, night),
                ) {
                    Text(
                        "Subscribe with Google Play",
                        Modifier.padding(vertical = 8.dp),
                        fontWeight = FontWeight.Bold,
                    )
                }
                UpiApps()
                // The disclosure uses the same showTrial flag as the description above, so the
                // authorized amounts always match the offer being presented.
                offer?.let {
                    Text(
                        if (showTrial) {
                            "You are authorizing ₹${it.trialRupees} for a one-month ${coins(it.trialCoins)} coin activation, followed by ₹${it.monthlyRupees} per month until cancelled. Taxes and local charges may apply. Cancel in Google Play's Account and payments section."
                        } else {
                            "You are authorizing ₹${it.monthlyRupees} per month until cancelled. Taxes and local charges may apply. Cancel in Google Play's Account and payments section."
                        },
                        color = muted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }

    // The dialog sits outside the sheet, and its flag is remembered in this composable, so it
    // resets whenever the sheet leaves composition.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmCancel = false
                        model.cancelAutoPay()
                    },
                ) { Text("Cancel") }
            },
            dismissButton = {
                TextButton(onClick = { confirmCancel = false }) { Text("Keep") }
            },
            title = { Text("Cancel auto-renewal?") },
            text = {
                Text("Access continues until the end of your current paid period. The next renewal will not happen.")
            },
        )
    }
}

/**
 * Plays [file] in a loop; a tap pauses or resumes, and a playback error hides the view.
 */
@Composable
private fun SubscriptionVideo(file: File) {
    // Keyed on file, so a new file clears an earlier failure and gets a fresh attempt.
    var failed by remember(file) { mutableStateOf(false) }
    // After a failure nothing is drawn here. The still image is used only when there is no file at
    // all.
    if (failed) return
    // The factory runs only once per key and update does nothing. Without this key, a new file
    // would keep playing the old path in the old VideoView.
    key(file) {
        // onRelease stops playback when the view leaves composition or the key changes.
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    // Playback cannot start before preparation, so looping, scaling and start are
                    // all applied inside this callback.
                    setOnPreparedListener { player ->
                        player.isLooping = true
                        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                        start()
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    setOnErrorListener { _, _, _ ->
                        failed = true
                        true
                    }
                    setOnClickListener { if (isPlaying) pause() else start() }
                    // The path is set last so that both listeners are in place before preparation
                    // begins.
                    setVideoPath(file.absolutePath)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(18.dp))
                .background(night),
            onRelease = { it.stopPlayback() },
            update = { },
        )
    }
}
