/*
 * Parses a JSON offer into a SubscriptionOffer and draws the membership paywall in Compose.
 * SubscriptionSheet reads model.subscription to decide whether the trial applies, calls
 * model.loadPaywallVideo once when it enters composition, and hands its body to
 * SubscriptionSheetContent. It shares the confirmCancelState flag with that body, and the flag
 * opens a confirmation dialog that ends in model.cancelAutoPay. TrialBanner formats prices with
 * coins, UpiApps shows fixed payment logos, and SubscriptionVideo plays a local file in a loop.
 */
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import java.io.File
import java.text.NumberFormat
import java.util.Locale

/**
 * The four prices and the two flags are required: getInt and getBoolean throw JSONException when a
 * key is missing or has the wrong type. The other fields fall back to null. optLong gives 0 when
 * nextCharge is absent, so any value of 0 or below becomes null. videoRevision is kept only when
 * it is exactly 64 lowercase hex characters. An unknown or missing tier string maps to null.
 */
fun JSONObject.subscriptionOffer(): SubscriptionOffer = SubscriptionOffer(
    trialCoins = getInt("trialCoins"),
    monthlyCoins = getInt("monthlyCoins"),
    trialRupees = getInt("trialRupees"),
    monthlyRupees = getInt("monthlyRupees"),
    trialEligible = getBoolean("trialEligible"),
    enabled = getBoolean("enabled"),
    status = when {
        // isNull is true for both a missing key and an explicit JSON null, so either case gives a
        // null status.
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
 * Groups digits by the Indian convention, so 150000 becomes "1,50,000". A new formatter is built
 * on every call.
 */
internal fun coins(amount: Int): String =
    NumberFormat.getIntegerInstance(Locale.forLanguageTag("en-IN")).format(amount)

@Composable
internal fun UpiApps() {
    // Four fixed 34dp logos with equal clipping, centred with 12dp gaps. They have no click
    // handlers.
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

/**
 * The whole banner is one click target through Surface's onClick. With trialRupees 1, trialCoins
 * 150000 and monthlyRupees 299, it reads "Activate your ₹1 trial" and "1,50,000 coins for one
 * month, then ₹299/month".
 */
@Composable
internal fun TrialBanner(offer: SubscriptionOffer, onOpen: () -> Unit) {
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Panel,
        border = BorderStroke(1.dp, Gold.copy(alpha = 0.4f)),
    ) {
        // The gradient runs from translucent gold on the left to the plain Panel colour on the
        // right, inside the Surface's rounded shape.
        Row(
            Modifier
                .background(
                    Brush.horizontalGradient(
                        listOf(Gold.copy(alpha = 0.13f), Panel),
                    ),
                )
                .padding(horizontal = 15.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(38.dp)
                    .background(Gold.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Symbol(Glyph.Coin, Gold, size = 22) }
            // weight(1f) gives the text all the leftover width, which keeps the arrow pinned to
            // the right edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    "Activate your ₹${offer.trialRupees} trial",
                    color = Ink,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "${coins(offer.trialCoins)} coins for one month, then ₹${offer.monthlyRupees}/month",
                    color = Muted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            Symbol(Glyph.Arrow, Gold, size = 17)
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
    onDismiss: () -> Unit,
) {
    val appName = stringResource(R.string.app_name)
    val offer = model.subscription
    // Requires a loaded offer with trialEligible true. A null isSubscribed counts as not
    // subscribed, so only an explicit true hides the trial.
    val showTrial = offer?.trialEligible == true && offer.isSubscribed != true
    // The state object is kept as well as the delegated var so it can be passed to the sheet body.
    // Setting it there opens the dialog below.
    val confirmCancelState = remember { mutableStateOf(false) }
    var confirmCancel by confirmCancelState

    // The Unit key runs the load once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadPaywallVideo() }

    // skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Panel,
        contentColor = Ink,
    ) {
        // The sheet's body: video, offer, balance, billing message and checkout or cancel.
        with(SubscriptionSheetContent(model, offer, showTrial, onCheckout, appName, confirmCancelState)) { content() }
    }

    // The dialog is composed beside the sheet and shows while the flag is true. Every button and
    // an outside dismissal clear the flag. Only the confirm button calls cancelAutoPay, so
    // dismissing keeps auto-renewal.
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
internal fun SubscriptionVideo(file: File) {
    // Keyed on file, so a new file clears an earlier playback error.
    var failed by remember(file) { mutableStateOf(false) }
    // Returning early removes the AndroidView from composition, which runs onRelease and stops
    // playback.
    if (failed) return
    // update is empty, so a new file only takes effect because this key rebuilds the VideoView
    // through the factory.
    key(file) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    // Looping and scaling are set on the prepared player before playback starts.
                    setOnPreparedListener { player ->
                        player.isLooping = true
                        // Scale-to-fit keeps the whole frame visible inside the 16:9 box.
                        player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                        start()
                    }
                    // Setting failed triggers a recomposition that hides the view.
                    setOnErrorListener { _, _, _ ->
                        failed = true
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own and does not call its completion listener.
                        true
                    }
                    // A tap toggles between pause and resume by checking isPlaying.
                    setOnClickListener { if (isPlaying) pause() else start() }
                    // The path is set last, so every listener is registered before preparation
                    // begins.
                    setVideoPath(file.absolutePath)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(18.dp))
                .background(Night),
            onRelease = { it.stopPlayback() },
            update = { },
        )
    }
}
