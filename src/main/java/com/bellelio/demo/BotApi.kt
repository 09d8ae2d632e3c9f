/*
 * Talks to the bot server over HTTP using the signed-in user's Firebase ID token as a bearer
 * credential: JSON API calls, profile photo download, upload and removal, and video downloads into
 * an on-disk cache. Each network call awaits the ID token for up to 12 seconds, opens a connection
 * that does not follow redirects, and runs on the IO dispatcher. Videos stream into a temp file
 * and are moved into place only when the byte count matches Content-Length. Paywall videos keep
 * just the current revision, while expert videos get hashed names and are pruned by recency under
 * a mutex. The top-level helpers convert messages to and from JSON and read the objects of a
 * JSONArray.
 */
package com.bellelio.demo

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseUser
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object BotApi {
    /**
     * Upper bound in bytes for a profile photo body; a larger or missing Content-Length is
     * rejected before any bytes are read.
     */
    private const val ProfilePhotoLimit = 2_000_000
    /**
     * 100 MiB budget for the expert-video directory, counting the video being returned.
     */
    private const val ExpertVideoCacheLimit = 100 * 1024 * 1024L
    /**
     * Matches a quoted 36-character lowercase hex-and-dash ETag and captures the revision without
     * quotes.
     */
    private val photoRevision = Regex("^\"([a-f0-9-]{36})\"$")
    /**
     * expertVideo rejects any other path before it touches the cache or the network.
     */
    private val expertVideoPath = Regex("^/api/app/expert-videos/[a-f0-9-]{36}/[a-f0-9-]{36}$")
    /**
     * Ensures that no two expertVideo calls download or prune in the cache directory at the same
     * time.
     */
    private val expertVideoLock = Mutex()

    suspend fun paywallVideo(account: FirebaseUser, revision: String, cache: File): File = withContext(Dispatchers.IO) {
        val directory = File(cache, "paywall").apply { mkdirs() }
        val destination = File(directory, "$revision.mp4")
        // A cached file for this revision is returned without any network call.
        if (destination.isFile) return@withContext destination
        downloadVideo(account, "/api/app/subscription/video/$revision", destination)
        // Runs only after a successful download, so older revisions are deleted only once the new
        // one exists; if the download throws, the old files stay.
        directory.listFiles()
            ?.filter { it.extension == "mp4" && it != destination }
            ?.forEach { it.delete() }
        destination
    }

    suspend fun expertVideo(account: FirebaseUser, path: String, cache: File): File = withContext(Dispatchers.IO) {
        if (!expertVideoPath.matches(path)) throw IOException("Invalid expert video path.")
        expertVideoLock.withLock {
            val directory = File(cache, "expert-videos").apply { mkdirs() }
            // Cache file name is the SHA-256 of origin, user and video path.
            val name = MessageDigest.getInstance("SHA-256")
                .digest("${BuildConfig.BOT_API_URL}|${account.uid}|$path".toByteArray())
                .joinToString("") { "%02x".format(it) }
            val destination = File(directory, "$name.mp4")
            // An empty file is treated as missing and downloaded again.
            if (!destination.isFile || destination.length() == 0L) downloadVideo(account, path, destination)
            // Touching the modification time marks this video as most recently used, which the
            // pruning below sorts by.
            destination.setLastModified(System.currentTimeMillis())
            // Keep the most recently used videos within the cache limit.
            var total = destination.length()
            directory.listFiles()
                ?.filter { it.extension == "mp4" && it != destination }
                ?.sortedByDescending { it.lastModified() }
                ?.forEach { file ->
                    val length = file.length()
                    // Files are walked newest first. For example, with a 30 MiB destination and
                    // others of 50, 40 and 10 MiB, the 50 is kept (80), the 40 is deleted (120 >
                    // 100) and the 10 is kept (90).
                    if (total + length > ExpertVideoCacheLimit) file.delete() else total += length
                }
            destination
        }
    }

    /**
     * Blocking download; both callers run it on the IO dispatcher.
     */
    private fun downloadVideo(account: FirebaseUser, path: String, destination: File) {
        // Passing false lets a still-valid cached token be reused; a null token becomes a 401
        // BotApiError.
        val token = Tasks.await(account.getIdToken(false), 12L, TimeUnit.SECONDS).token
            ?: throw BotApiError(401, "Sign in again.")
        val connection = URI.create("${BuildConfig.BOT_API_URL}$path").toURL().openConnection() as HttpURLConnection
        // The temp file is created in the destination directory, so the later move stays within
        // one directory.
        val partial = File.createTempFile("video-", ".tmp", destination.parentFile)
        try {
            // With redirects off, a 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            // Reading the length sends the request; an unknown length is -1 and fails the range
            // check.
            val length = connection.contentLengthLong
            // Only a 200 response that declares a size from 1 byte to 25 MiB is accepted.
            if (connection.responseCode != HttpURLConnection.HTTP_OK || length !in 1..(25L * 1024 * 1024)) {
                throw IOException("Couldn’t download the video.")
            }
            // A body that is shorter or longer than the declared length throws, so a truncated
            // file never reaches the destination.
            connection.inputStream.use { input ->
                partial.outputStream().use { output -> if (input.copyTo(output) != length) throw IOException("Couldn’t save the complete video.") }
            }
            // REPLACE_EXISTING overwrites a stale or empty file left at the destination.
            Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp path no longer exists, so this delete only removes
            // leftovers from failed attempts.
            partial.delete()
            connection.disconnect()
        }
    }

    /**
     * Shared setup for the profile-photo endpoint: checks the server URL, attaches the bearer
     * token, sets the method and timeouts, runs work on the IO dispatcher and disconnects
     * afterwards, even when work throws.
     */
    private suspend fun <T> withProfilePhotoConnection(
        account: FirebaseUser,
        method: String,
        work: (HttpURLConnection) -> T,
    ): T = withContext(Dispatchers.IO) {
        val origin = BuildConfig.BOT_API_URL.takeIf(String::isNotBlank)
            ?: throw IOException("The server URL is missing from this build.")
        val token = Tasks.await(account.getIdToken(false), 12L, TimeUnit.SECONDS).token
            ?: throw BotApiError(401, "Sign in again.")
        val connection = URI.create("$origin/api/app/profile-photo").toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 18_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            work(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing or malformed ETag throws, so callers never receive a blank revision.
     */
    private fun HttpURLConnection.profilePhotoRevision() =
        photoRevision.matchEntire(getHeaderField("ETag").orEmpty())?.groupValues?.get(1)
            ?: throw IOException("Missing profile photo revision.")

    suspend fun profilePhoto(account: FirebaseUser, revision: String?) =
        withProfilePhotoConnection(account, "GET") { connection ->
            revision?.let { connection.setRequestProperty("If-None-Match", "\"$it\"") }
            when (val status = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    // An absent length is -1, which fails the range check, as does any size above
                    // ProfilePhotoLimit.
                    val length = connection.contentLength
                    if (connection.contentType != "image/jpeg" || length !in 1..ProfilePhotoLimit)
                        throw IOException("Invalid profile photo.")
                    val bytes = ByteArray(length)
                    // readFully throws if the stream ends before the buffer is filled.
                    DataInputStream(connection.inputStream).use { it.readFully(bytes) }
                    ProfilePhotoResult.Image(connection.profilePhotoRevision(), bytes)
                }
                HttpURLConnection.HTTP_NOT_MODIFIED -> ProfilePhotoResult.Unchanged
                // A 204 maps to Unset only when the state header is exactly "unset", and to
                // Removed otherwise.
                HttpURLConnection.HTTP_NO_CONTENT ->
                    if (connection.getHeaderField("X-Profile-Photo-State") == "unset") ProfilePhotoResult.Unset else ProfilePhotoResult.Removed
                else -> throw BotApiError(status, "Couldn’t download the profile photo.")
            }
        }

    suspend fun uploadProfilePhoto(account: FirebaseUser, bytes: ByteArray, onlyIfUnset: Boolean = false) =
        withProfilePhotoConnection(account, "POST") { connection ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "image/jpeg")
            // "If-None-Match: *" asks the server to store the photo only when none exists yet.
            if (onlyIfUnset) connection.setRequestProperty("If-None-Match", "*")
            // Declares the exact Content-Length and streams the body instead of buffering it.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            when (val status = connection.responseCode) {
                // Success is only a 204, and the new revision comes from its ETag.
                HttpURLConnection.HTTP_NO_CONTENT -> connection.profilePhotoRevision()
                else -> throw BotApiError(status, "Couldn’t save the profile photo. Try again.")
            }
        }

    suspend fun removeProfilePhoto(account: FirebaseUser) {
        withProfilePhotoConnection(account, "DELETE") { connection ->
            when (val status = connection.responseCode) {
                HttpURLConnection.HTTP_NO_CONTENT -> Unit
                else -> throw BotApiError(status, "Couldn’t remove the profile photo. Try again.")
            }
        }
    }

    /**
     * Sends a GET, or a POST when body is non-null, to the app API path and parses a 2xx reply as
     * a JSON object.
     */
    suspend fun request(account: FirebaseUser, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val origin = BuildConfig.BOT_API_URL.takeIf { it.isNotBlank() } ?: throw IOException("The bot API URL is missing from this build.")
        val token = Tasks.await(account.getIdToken(false), 12L, TimeUnit.SECONDS).token
            ?: throw BotApiError(401, "Sign in again.")
        val connection = URI.create("$origin/api/app/$path").toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 18_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val payload = body.toString().toByteArray()
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            // The server's "error" text is used when the error body is a JSON object with a
            // non-blank error. A null error stream becomes an empty string, JSONObject rejects it
            // inside runCatching, and the generic message applies.
            if (status !in 200..299) {
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw BotApiError(
                    status,
                    runCatching { JSONObject(error).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() }
                        ?: "The chat server could not complete the request.",
                )
            }
            // A 2xx body that is not a JSON object makes JSONObject throw.
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * getJSONObject throws if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

/**
 * Writes the fields that botMessage reads back, so a cached message parses into the same status
 * and delivery.
 */
fun Message.cachedJson(): JSONObject = JSONObject()
    .put("id", id).put("text", text).put("fromUser", fromUser)
    .put("sentAt", sentAt).put("visibleAt", visibleAt).put("replyTo", replyTo)
    .put("turn", turn)
    .put("dispatched", delivery == Delivery.Blue)
    .put(
        "status",
        when {
            // generating is checked first, so a message that is both generating and retryable is
            // stored as generating.
            generating -> "generating"
            retryable -> "failed"
            else -> "complete"
        }
    )
    .apply {
        // The photo object is written only when photoPath is non-null.
        photoPath?.let { put("photo", JSONObject().put("path", it)) }
    }

/**
 * text, fromUser, sentAt and id are required, and getX throws when one is missing. The "saved" and
 * "generating" statuses both count as generating, and only "failed" is retryable. Absent numbers
 * read as 0, replyTo as an empty string, and a blank photo path as null.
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
