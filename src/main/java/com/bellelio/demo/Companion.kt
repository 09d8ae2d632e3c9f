package com.bellelio.demo

// A companion on the roster; bundled portrait art is referenced by resource id.
data class Companion(
    val id: String,
    val name: String,
    val age: Int,
    val role: String,
    val intro: String,
    val portrait: Int = 0,              // bundled drawable resource, 0 = use portraitUrl
    val portraitUrl: String = "",
    val online: Boolean = false,
    val price: Int = 1,
    val fullName: String = "",
    val portraitRevision: Int = 0,
    val notificationsMuted: Boolean = false,
    val checkinsPaused: Boolean = false,
    val expert: Expertise? = null,
    // Saved-memory bullets the companion keeps about this user.
    val memorySummaries: List<String> = emptyList(),
)
