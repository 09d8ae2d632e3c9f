/*
 * Groups a titled, versioned legal text into an ordered list of sections.
 */
package com.bellelio.demo

data class LegalDocument(
    val title: String,
    val version: String,
    val sections: List<LegalSection>
)
