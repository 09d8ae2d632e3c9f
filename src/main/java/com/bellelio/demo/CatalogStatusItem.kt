/*
 * Renders a lazy-list item with the section title followed by at most one status text.
 */
package com.bellelio.demo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CatalogStatusItem(
    private val model: DemoModel,
    private val gallery: List<List<Companion>>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionTitle("More Friends")
        val catalogError = model.catalogError
        // An error wins over the empty check, a non-empty gallery with no error adds no text, and
        // catalogLoaded picks the empty or loading wording.
        when {
            catalogError != null -> Text(catalogError, color = Muted)
            gallery.isEmpty() -> Text(
                if (model.catalogLoaded) "No companions have been published yet." else "Loading companions…",
                color = Muted
            )
        }
    }
}
