/*
 * A lazy-list item that shows the trial banner for the given offer, ignores its scope and passes
 * onSubscription through.
 */
package com.bellelio.demo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TrialBannerItem(
    private val offer: SubscriptionOffer,
    private val onSubscription: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) = TrialBanner(offer, onSubscription)
}
