/*
 * Immutable value holding a category, a specialty, tags, and a video path that may be null.
 */
package com.bellelio.demo

data class Expertise(
    val category: String,
    val specialty: String,
    val tags: List<String>,
    val videoPath: String?
)
