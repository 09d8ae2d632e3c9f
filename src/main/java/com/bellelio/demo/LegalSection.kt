/*
 * One heading-and-body pair within a legal document's ordered section list.
 */
package com.bellelio.demo

data class LegalSection(val heading: String, val body: String)
