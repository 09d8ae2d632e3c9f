package com.bellelio.demo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws if any element is not an object; an empty array yields an empty list.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

fun Message.cachedJson(): JSONObject = JSONObject()
    .put("id", id).put("text", text).put("fromUser", fromUser)
    .put("sentAt", sentAt).put("visibleAt", visibleAt).put("replyTo", replyTo)
    .put("turn", turn)
    .put("dispatched", delivery == Delivery.Blue)
    .put(
        "status",
        when {
            // Checked before retryable, so a message flagged both ways is cached as "generating".
            generating -> "generating"
            retryable -> "failed"
            else -> "complete"
        }
    )
    .apply {
        // No photo key when photoPath is null; botMessage also treats a blank path as no photo.
        photoPath?.let { put("photo", JSONObject().put("path", it)) }
    }

/**
 * Reads "saved" as still generating, and any unknown status as complete and not retryable.
 */
fun JSONObject.botMessage() = Message(
    text = getString("text"), fromUser = getBoolean("fromUser"), sentAt = getLong("sentAt"),
    id = getString("id"),
    // Only user messages carry a delivery state.
    delivery =
        if (!getBoolean("fromUser")) null
        else if (optBoolean("dispatched")) Delivery.Blue else Delivery.Double,
    generating = optString("status") in setOf("saved", "generating"),
    retryable = optString("status") == "failed", visibleAt = optLong("visibleAt"),
    replyTo = optString("replyTo"), turn = optLong("turn"),
    photoPath = optJSONObject("photo")?.optString("path")?.takeIf(String::isNotBlank)
)
