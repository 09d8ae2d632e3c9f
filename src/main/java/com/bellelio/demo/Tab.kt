package com.bellelio.demo

// The bottom tabs, each with its label and dock glyph.
enum class Tab(val title: String, val glyph: Glyph) {
    /**
     * Declaration order sets each tab's ordinal and its position in entries.
     */
    Companions("Companions", Glyph.Compass),
    Experts("Experts", Glyph.Spark),
    Fun("Fun", Glyph.Game),
    Profile("Profile", Glyph.User),
}
