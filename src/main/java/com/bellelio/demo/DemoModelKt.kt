package com.bellelio.demo

/**
 * In milliseconds: 1.45 seconds.
 */
private const val ReplyDelayMillis = 1450L

// Guidance ids that are no longer offered.
private val LegacyGuidanceIds = setOf("unwind", "decide", "confidence")
