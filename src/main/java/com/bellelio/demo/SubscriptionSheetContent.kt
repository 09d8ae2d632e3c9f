/*
 * Renders the body of a subscription bottom sheet: a scrolling area with an optional video, a
 * heading, the coin balance and the offer card with status or renewal text, then a fixed footer
 * with any billing message and the action buttons. SubscriptionSheetContent holds the model, offer
 * and callbacks, and its content method draws the sheet. SubscriptionSheetSurfaceContent draws the
 * price card. A null offer means the offer is still loading. isSubscribed chooses between the
 * cancel path and the purchase path. model.billingBusy disables both the cancel and checkout
 * buttons.
 */
package com.bellelio.demo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * confirmCancel is shared with the caller. This class only ever sets it to true, so showing and
 * dismissing the confirmation belong to the code that reads it.
 */
internal class SubscriptionSheetContent(
    private val model: DemoModel,
    private val offer: SubscriptionOffer?,
    private val showTrial: Boolean,
    private val onCheckout: () -> Unit,
    private val appName: String,
    private val confirmCancel: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.content() {
        // The outer column is capped at 87% of the available height and padded above the
        // navigation bar. The footer therefore stays on screen below the scrolling part.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.87f)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this column only the height the footer leaves free. verticalScroll
            // then lets a long body scroll inside that space instead of pushing the buttons off
            // screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Optional paywall video above the pricing.
                model.paywallVideo?.let { SubscriptionVideo(it) }

                // The subscribed check runs first, so a subscriber sees the subscription heading
                // even when showTrial is true. With a null offer and showTrial false, the heading
                // falls through to the monthly title.
                Text(
                    text = when {
                        offer?.isSubscribed == true -> "Your $appName subscription"
                        showTrial -> "Start your $appName trial"
                        else -> "$appName Monthly"
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text = "Balance · ${coins(model.balance)} coins",
                    color = Gold,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // While the offer is null, the price card and the payment text are left out
                // entirely.
                if (offer != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = PanelHigh,
                        border = BorderStroke(1.dp, Lilac.copy(alpha = 0.4f)),
                    ) { SubscriptionSheetSurfaceContent(showTrial, offer) }
                    if (offer.isSubscribed) {
                        // nextCharge is read as epoch seconds and formatted in the fixed
                        // Asia/Kolkata zone, whatever the device zone. The pattern gives the day
                        // without a leading zero, an English short month name and a four-digit
                        // year. It stays null when the offer has no next charge.
                        val nextCharge = offer.nextCharge?.let {
                            Instant.ofEpochSecond(it)
                                .atZone(ZoneId.of("Asia/Kolkata"))
                                .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
                        }
                        // Status-aware copy: no upcoming-charge line while the subscription
                        // is paused, halted or its renewal is pending.
                        val status = when (offer.status) {
                            "paused" -> "Your subscription is paused."
                            "halted", "pending" -> "Your renewal payment is pending."
                            else -> nextCharge?.let { "Next UPI AutoPay charge on $it." }
                                ?: "UPI AutoPay is set up."
                        }
                        // Any status other than paused, halted or pending takes the else branch.
                        // That branch shows the next charge date if one exists, otherwise the
                        // generic AutoPay line.
                        Text(status, color = Muted, fontSize = 14.sp)
                    } else {
                        // For someone not yet subscribed, the text follows the same showTrial
                        // choice as the heading and the checkout label, so all three stay
                        // consistent.
                        Text(
                            text = if (showTrial) "Approve UPI AutoPay to pay ₹${offer.trialRupees} today. Cancel anytime in $appName." else "Renews monthly via UPI AutoPay. Cancel anytime in $appName.",
                            color = Muted, fontSize = 14.sp,
                        )
                    }
                }
            }
            // Placed outside the scrolling column, so a billing message stays visible just above
            // the buttons.
            model.billingMessage?.let {
                Text(it, color = Muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
            // The same subscribed check as the heading selects the footer. Subscribers get only
            // the cancel button and never the checkout button.
            if (offer?.isSubscribed == true) {
                OutlinedButton(
                    onClick = { confirmCancel.value = true },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    enabled = offer.enabled && !model.billingBusy,
                ) { Text("Cancel subscription", fontSize = 14.sp, color = Muted) }
            } else {
                // UPI-app picker directly above the checkout button, shown once the offer has loaded.
                offer?.let { UpiApps() }
                // The label checks run in order. A busy state shows "Please wait…" even before the
                // offer loads, and the trial price takes priority over the monthly price. The
                // button is enabled only when the offer is loaded, enabled and not busy.
                PrimaryButton(
                    label = when {
                        model.billingBusy -> "Please wait…"
                        offer == null -> "Loading subscription…"
                        !offer.enabled -> "Checkout unavailable"
                        showTrial -> "Start trial for ₹${offer.trialRupees}"
                        else -> "Subscribe for ₹${offer.monthlyRupees}/month"
                    },
                    onClick = onCheckout,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    enabled = offer != null && offer.enabled && !model.billingBusy,
                )
            }
        }
    }
}

/**
 * The offer card in the sheet: the trial's price and coins first when the trial is shown, then the
 * monthly price it renews at.
 */
@Composable
internal fun SubscriptionSheetSurfaceContent(showTrial: Boolean, offer: SubscriptionOffer) {
    // In trial mode the card shows three lines: trial price, trial coins, then the renewal price
    // and coins. Otherwise it shows two lines: the monthly price and the monthly coins.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (showTrial) {
            Text("₹${offer.trialRupees} for your ${offer.trialDays} trial", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("${coins(offer.trialCoins)} coins", color = Lilac, fontWeight = FontWeight.SemiBold)
            Text("Then ₹${offer.monthlyRupees}/month for ${coins(offer.monthlyCoins)} coins", color = Muted, fontSize = 13.sp)
        } else {
            Text("₹${offer.monthlyRupees}/month", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("${coins(offer.monthlyCoins)} coins every month", color = Lilac, fontWeight = FontWeight.SemiBold)
        }
    }
}
