package com.bellelio.demo

// The member subscription offer (trial + monthly price in coins and rupees) and the
// user's current subscription.
data class SubscriptionOffer(
    val trialCoins: Int,
    val monthlyCoins: Int,
    val trialRupees: Int,
    val monthlyRupees: Int,
    val trialEligible: Boolean,
    // Whether member subscriptions are switched on.
    val enabled: Boolean,
    // The user's current subscription status, if any (null = no subscription).
    val status: String?,
    val nextCharge: Long?,
    val videoRevision: String?,
    // Pricing tier the offer was calculated for.
    val tier: MembershipTier?
) {
    // Any status other than "created" counts as subscribed.
    val isSubscribed: Boolean get() = status != null && status != "created"
    // The trial is a one-month activation; the copy names its length in days.
    val trialDays: String get() = "30-day"
}
