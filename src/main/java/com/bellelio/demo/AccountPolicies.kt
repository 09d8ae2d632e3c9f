/*
 * Groups the age-range choices with the terms and privacy legal documents.
 */
package com.bellelio.demo

data class AccountPolicies(
    val ageRanges: List<String>,
    val terms: LegalDocument,
    val privacy: LegalDocument
)
