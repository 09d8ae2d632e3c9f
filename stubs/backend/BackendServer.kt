// Stand-in for FeloChat's own server (the app's backend), which cannot be had here. It is not the real
// server: a small HTTP server on this machine over its own data file (stubs/backend/data.json), with every
// account's state in memory, and bot replies from a plain rule over the user's message (no AI).
// Run it with `backend.BackendServerKt [port]` (8787 when none); tests call start() in-process.
package backend

import com.google.firebase.auth.standInTokenSignature
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The stand-in's own checkout key secret: a payment counts only when its signature is the hex
// HMAC-SHA256 of "paymentId|subscriptionId" under this key, the way the billing service signs them.
const val CheckoutKeySecret = "felochat-stand-in-checkout-secret"

fun checkoutSignature(paymentId: String, subscriptionId: String): String =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(CheckoutKeySecret.toByteArray(), "HmacSHA256")) }
        .doFinal("$paymentId|$subscriptionId".toByteArray()).joinToString("") { "%02x".format(it) }

fun main(args: Array<String>) {
    println("Backend stand-in listening at ${start(args.firstOrNull()?.toInt() ?: 8787)}")
}

// Binds the loopback address (port 0 = any free one) and returns the origin to put in bot.api.url.
fun start(port: Int = 0, data: File = File("stubs/backend/data.json")): String {
    val backend = Backend(JSONObject(data.readText()))
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/api/", backend::handle)
    server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    server.start()
    return "http://${server.address.address.hostAddress}:${server.address.port}"
}

private class Refused(val status: Int, message: String) : Exception(message)

private class Chat {
    val messages = mutableListOf<JSONObject>()
    var revision: String = UUID.randomUUID().toString()
    // Grows with every stored message and survives a clear, so the app can tell older reloads apart.
    var turn = 0L
    var muted = false
    var paused = false
    var memory = emptyList<String>()
    var memoryRevision = 0L
}

private class Account {
    // New accounts start with none; only a verified payment adds coins.
    var coins = 0
    var trialUsed = false
    var trialPeriod = false
    var status: String? = null
    var subscriptionId: String? = null
    var nextCharge = 0L
    val payments = mutableSetOf<String>()
    var complete = false
    var ageRange: String? = null
    var gender: String? = null
    var photo: ByteArray? = null
    var photoRevision: String? = null
    var photoRemoved = false
    var pushToken: String? = null
    val chats = mutableMapOf<String, Chat>()
}

private class Backend(private val data: JSONObject) {
    private val bots = (data.getJSONArray("companions").objects() + data.getJSONArray("experts").objects())
        .associateBy { it.getString("id") }
    private val policies = data.getJSONObject("policies")
    private val offer = data.getJSONObject("offer")
    private val refused = data.getJSONObject("access").getJSONArray("refused").strings().toSet()
    private val genders = data.getJSONArray("genders").strings()
    private val accounts = mutableMapOf<String, Account>()
    private val portraits = mutableMapOf<String, ByteArray>()
    private val paywallVideo = placeholderVideo("paywall")
    private val paywallRevision = MessageDigest.getInstance("SHA-256").digest(paywallVideo).joinToString("") { "%02x".format(it) }

    fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.use { it.readNBytes(2_000_001) }
            when {
                path == "/api/policies" && exchange.requestMethod == "GET" -> exchange.json(200, policies)
                // Portraits are fetched without a token, as PortraitCache asks for them.
                path.startsWith("/api/app/portraits/") -> exchange.send(200, portrait(path.substringAfterLast('/')), "image/png")
                path.startsWith("/api/app/") -> {
                    val uid = authorize(exchange)
                    synchronized(this) { route(exchange, uid, path.removePrefix("/api/app/"), body) }
                }
                else -> throw Refused(404, "Not found.")
            }
        } catch (refusal: Refused) {
            exchange.json(refusal.status, JSONObject().put("error", refusal.message))
        } catch (malformed: JSONException) {
            exchange.json(400, JSONObject().put("error", "The request is malformed."))
        } catch (error: Exception) {
            runCatching { exchange.json(500, JSONObject().put("error", "The server failed: ${error.message}")) }
        }
    }

    // A token is "payload.signature" from the sign-in stand-in; the payload is "uid|phone|expiryMillis".
    private fun authorize(exchange: HttpExchange): String {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val payload = token.substringBefore('.')
        val signed = MessageDigest.isEqual(token.substringAfter('.', "").toByteArray(), standInTokenSignature(payload).toByteArray())
        val fields = runCatching { String(Base64.getUrlDecoder().decode(payload)).split('|') }.getOrNull()
        if (!signed || fields?.size != 3 || (fields[2].toLongOrNull() ?: 0L) < System.currentTimeMillis())
            throw Refused(401, "Sign in again.")
        if (fields[1] in refused) throw Refused(403, "This number doesn’t have pre-beta access yet.")
        return fields[0]
    }

    private fun route(exchange: HttpExchange, uid: String, path: String, bytes: ByteArray) {
        val account = accounts.getOrPut(uid) { Account() }
        val body by lazy { JSONObject(String(bytes).ifBlank { "{}" }) }
        val parts = path.split('/')
        val bot by lazy { bots[parts.getOrNull(1)] ?: throw Refused(404, "Unknown companion.") }
        val chat by lazy { account.chats.getOrPut(bot.getString("id")) { Chat() } }
        val route = exchange.requestMethod + " " + path.replace(Regex("^(chats|expert-videos)/[^/]+"), "$1/{bot}")
        when {
            route == "GET session" -> exchange.json(200, JSONObject().put("gender", account.gender ?: JSONObject.NULL))
            route == "GET catalog" -> exchange.json(200, catalog(account))
            route == "GET chats/{bot}" -> exchange.json(200, page(chat, exchange.requestURI.query?.removePrefix("before=")))
            route == "POST chats/{bot}" -> exchange.json(200, send(account, bot, chat, body))
            route == "POST chats/{bot}/clear" -> {
                chat.messages.clear()
                chat.revision = UUID.randomUUID().toString()
                exchange.json(200, JSONObject().put("revision", chat.revision))
            }
            route == "POST chats/{bot}/notifications" -> {
                if (!body.has("muted") && !body.has("paused")) throw Refused(400, "Nothing to change.")
                if (body.has("muted")) chat.muted = body.getBoolean("muted")
                if (body.has("paused")) chat.paused = body.getBoolean("paused")
                exchange.json(200, JSONObject().put("muted", chat.muted).put("paused", chat.paused))
            }
            route == "GET chats/{bot}/memory" -> {
                if (chat.memory.isEmpty()) throw Refused(404, "Nothing saved yet.")
                exchange.json(200, JSONObject().put("bullets", JSONArray(chat.memory)).put("revision", chat.memoryRevision))
            }
            route == "POST chats/{bot}/memory" -> {
                val bullets = body.getJSONArray("bullets").strings().map(String::trim).filter(String::isNotEmpty)
                if (bullets.size > 24 || bullets.any { it.length > 200 }) throw Refused(400, "Keep saved memory to 24 lines of 200 characters.")
                // 0 stands for "nothing saved", so it also matches a memory that was deleted.
                val revision = body.getLong("revision")
                if (revision != chat.memoryRevision && !(revision == 0L && chat.memory.isEmpty()))
                    throw Refused(409, "Saved memory changed elsewhere.")
                chat.memory = bullets
                chat.memoryRevision++
                exchange.json(200, JSONObject().put("bullets", JSONArray(bullets)).put("revision", chat.memoryRevision))
            }
            route == "GET onboarding" -> exchange.json(200, snapshot(account))
            route == "POST onboarding" -> {
                val documents = policies.getJSONObject("documents")
                if (!body.optBoolean("ageConfirmed")) throw Refused(400, "FeloChat is only for adults.")
                if (body.optString("ageRange") !in policies.getJSONArray("ageRanges").strings()) throw Refused(400, "Choose an age range.")
                if (body.optString("gender") !in genders) throw Refused(400, "Choose a gender.")
                if (body.optString("termsVersion") != documents.getJSONObject("terms").getString("version") ||
                    body.optString("privacyVersion") != documents.getJSONObject("privacy").getString("version")
                ) throw Refused(409, "The policies changed. Review them again.")
                account.ageRange = body.getString("ageRange")
                account.gender = body.getString("gender")
                account.complete = true
                exchange.json(200, snapshot(account))
            }
            route == "POST push" -> {
                account.pushToken = body.optString("token").ifBlank { throw Refused(400, "A push token is required.") }
                exchange.json(200, JSONObject().put("registered", true))
            }
            route == "POST subscription/checkout" -> {
                if (!offer.getBoolean("enabled")) throw Refused(503, "Subscriptions are unavailable right now.")
                if (account.status != null && account.status != "created") throw Refused(409, "You already have a subscription.")
                account.subscriptionId = "sub_" + UUID.randomUUID().toString().replace("-", "").take(14)
                account.status = "created"
                exchange.json(200, JSONObject().put("key", data.getString("checkoutKeyId")).put("subscriptionId", account.subscriptionId))
            }
            route == "POST subscription/verify" -> exchange.json(200, JSONObject().put("credited", verify(account, body)))
            route == "POST subscription/cancel" -> {
                if (account.status in setOf(null, "created", "cancelled")) throw Refused(409, "There’s no subscription to cancel.")
                account.status = "cancelled"
                // A cancelled AutoPay takes no further charge.
                account.nextCharge = 0L
                exchange.json(200, offer(account))
            }
            route == "POST account/delete" -> {
                accounts.remove(uid)
                exchange.json(200, JSONObject().put("deleted", true))
            }
            route.startsWith("GET subscription/video/") -> {
                if (parts.getOrNull(2) != paywallRevision) throw Refused(404, "No such video.")
                exchange.send(200, paywallVideo, "video/mp4")
            }
            route.startsWith("GET expert-videos/{bot}/") -> {
                val video = parts.getOrNull(2)
                if (video == null || bot.optString("video") != video) throw Refused(404, "No such video.")
                exchange.send(200, placeholderVideo(video), "video/mp4")
            }
            path == "profile-photo" -> photo(exchange, account, bytes)
            route == "PUT profile-gender" -> {
                val gender = exchange.requestHeaders.getFirst("X-Profile-Gender")
                if (gender !in genders) throw Refused(400, "Unknown gender option.")
                // If-None-Match: * saves only when no gender is stored yet.
                if (exchange.requestHeaders.getFirst("If-None-Match") == "*" && account.gender != null)
                    throw Refused(412, "A gender is already saved.")
                account.gender = gender
                exchange.json(200, JSONObject().put("gender", gender))
            }
            route == "DELETE profile-gender" -> {
                if (account.gender == null) throw Refused(404, "No gender is saved.")
                account.gender = null
                exchange.json(200, JSONObject().put("gender", JSONObject.NULL))
            }
            else -> throw Refused(404, "Not found.")
        }
    }

    private fun catalog(account: Account): JSONObject {
        val chats = account.chats.filterValues { it.messages.isNotEmpty() }.entries
            .sortedByDescending { it.value.messages.last().getLong("sentAt") }
            .map { (id, chat) ->
                JSONObject().put("bot", id).put("reply", chat.messages.lastOrNull { !it.getBoolean("fromUser") } ?: JSONObject.NULL)
            }
        return JSONObject()
            .put("bots", JSONArray(bots.values.map { botJson(it, account.chats[it.getString("id")]) }))
            .put("balance", account.coins)
            .put("subscription", offer(account))
            .put("chats", JSONArray(chats))
    }

    private fun botJson(bot: JSONObject, chat: Chat?): JSONObject {
        val id = bot.getString("id")
        val expert = if (!bot.has("category")) JSONObject.NULL else JSONObject()
            .put("category", bot.getString("category"))
            .put("specialty", bot.getString("specialty"))
            .put("tags", bot.getJSONArray("tags"))
            .put("video", if (bot.isNull("video")) JSONObject.NULL else "/api/app/expert-videos/$id/${bot.getString("video")}")
        return JSONObject().put("id", id).put("name", bot.getString("name")).put("fullName", bot.getString("fullName"))
            .put("age", bot.getInt("age")).put("role", bot.getString("role")).put("intro", bot.getString("intro"))
            .put("portrait", "/api/app/portraits/$id").put("portraitRevision", 1)
            .put("online", bot.getBoolean("online")).put("price", bot.getInt("price"))
            .put("muted", chat?.muted ?: false).put("paused", chat?.paused ?: false)
            .put("memorySummaries", JSONArray(chat?.memory ?: emptyList<String>()))
            .put("expert", expert)
    }

    private fun offer(account: Account): JSONObject = JSONObject()
        .put("trialCoins", offer.getInt("trialCoins")).put("monthlyCoins", offer.getInt("monthlyCoins"))
        .put("trialRupees", offer.getInt("trialRupees")).put("monthlyRupees", offer.getInt("monthlyRupees"))
        .put("trialEligible", !account.trialUsed).put("enabled", offer.getBoolean("enabled"))
        .put("status", account.status ?: JSONObject.NULL)
        .put("nextCharge", account.nextCharge)
        .put("videoRevision", paywallRevision)
        .put("tier", when {
            account.status == null || account.status == "created" -> "free"
            account.trialPeriod -> "trial"
            else -> "premium"
        })

    private fun snapshot(account: Account) = JSONObject()
        .put("complete", account.complete)
        .put("ageRange", account.ageRange ?: JSONObject.NULL)
        .put("policy", policies)

    // The newest 30 messages, or the 30 just older than the message named by before.
    private fun page(chat: Chat, before: String?): JSONObject {
        val end = if (before.isNullOrEmpty()) chat.messages.size
        else chat.messages.indexOfFirst { it.getString("id") == before }.takeIf { it >= 0 }
            ?: throw Refused(404, "No such message.")
        val start = (end - 30).coerceAtLeast(0)
        return JSONObject().put("messages", JSONArray(chat.messages.subList(start, end)))
            .put("revision", chat.revision).put("turn", chat.turn).put("hasOlder", start > 0)
    }

    private fun send(account: Account, bot: JSONObject, chat: Chat, body: JSONObject): JSONObject {
        val requestId = body.getString("requestId")
        val text = body.getString("text").trim()
        if (!Regex("^[a-f0-9-]{36}$").matches(requestId)) throw Refused(400, "The message id is invalid.")
        if (text.isEmpty() || text.length > 1000) throw Refused(400, "Messages are 1 to 1,000 characters.")
        val revision = body.optString("revision")
        if (revision.isNotEmpty() && revision != chat.revision) throw Refused(409, "This chat was cleared. Reload it to continue.")
        val now = System.currentTimeMillis()
        val sent = chat.messages.firstOrNull { it.getString("id") == requestId }
        val answer = if (sent != null) {
            // Already charged: a retry gets a fresh reply, a repeat gets what is stored.
            if (body.optBoolean("retry")) {
                chat.messages.removeAll { it.optString("replyTo") == requestId }
                chat.messages += reply(bot, chat, sent.getString("text"), requestId, now)
            }
            chat.messages.filter { it === sent || it.optString("replyTo") == requestId }
        } else {
            val price = bot.getInt("price")
            if (account.coins < price) throw Refused(402, "You’re out of coins. Open the wallet to get more.")
            account.coins -= price
            val message = JSONObject().put("id", requestId).put("text", text).put("fromUser", true).put("sentAt", now)
                .put("replyTo", "").put("turn", ++chat.turn).put("dispatched", true).put("status", "complete")
            chat.messages += message
            listOf(message, reply(bot, chat, text, requestId, now).also { chat.messages += it })
        }
        return JSONObject().put("messages", JSONArray(answer)).put("balance", account.coins).put("turn", chat.turn)
    }

    // The plain rule: a greeting is greeted back, a question is turned back to the user, anything else
    // is echoed with its longest word picked up. The reply is made now and shows after a typing delay
    // that grows with its length.
    private fun reply(bot: JSONObject, chat: Chat, text: String, requestId: String, now: Long): JSONObject {
        val words = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)
        val answer = when {
            words.any { it in setOf("hi", "hello", "hey", "namaste") } -> "Hi! I’m ${bot.getString("name")}. What’s on your mind today?"
            text.endsWith("?") -> "Good question. What do you think yourself: ${text.dropLast(1)}?"
            else -> "You said “$text”. Tell me more about ${words.maxByOrNull(String::length) ?: "that"}."
        }
        val visibleAt = now + 1_000L + 40L * answer.length.coerceAtMost(40)
        return JSONObject().put("id", UUID.randomUUID().toString()).put("text", answer).put("fromUser", false)
            .put("sentAt", now).put("visibleAt", visibleAt).put("replyTo", requestId)
            .put("turn", ++chat.turn).put("dispatched", false).put("status", "complete")
    }

    private fun verify(account: Account, body: JSONObject): Boolean {
        val subscription = body.getString("subscriptionId")
        val payment = body.getString("paymentId")
        if (subscription != account.subscriptionId) throw Refused(400, "Unknown subscription.")
        if (!MessageDigest.isEqual(body.getString("signature").toByteArray(), checkoutSignature(payment, subscription).toByteArray()))
            throw Refused(400, "The payment couldn’t be verified.")
        // Each payment is credited once; asking again only confirms it.
        if (account.payments.add(payment)) {
            account.trialPeriod = !account.trialUsed
            account.coins += if (account.trialPeriod) offer.getInt("trialCoins") else offer.getInt("monthlyCoins")
            account.trialUsed = true
            account.status = "active"
            account.nextCharge = System.currentTimeMillis() / 1000 + 30L * 24 * 3600
        }
        return true
    }

    private fun photo(exchange: HttpExchange, account: Account, bytes: ByteArray) {
        val headers = exchange.responseHeaders
        when (exchange.requestMethod) {
            "GET" -> {
                val photo = account.photo
                if (photo == null) {
                    // "unset" tells a photo that was never saved from one that was removed.
                    if (!account.photoRemoved) headers.set("X-Profile-Photo-State", "unset")
                    return exchange.send(204, null)
                }
                headers.set("ETag", "\"${account.photoRevision}\"")
                if (exchange.requestHeaders.getFirst("If-None-Match") == "\"${account.photoRevision}\"") exchange.send(304, null)
                else exchange.send(200, photo, "image/jpeg")
            }
            "POST" -> {
                if (bytes.isEmpty()) throw Refused(400, "The photo is empty.")
                if (bytes.size > 2_000_000) throw Refused(413, "The photo is too large.")
                if (exchange.requestHeaders.getFirst("If-None-Match") == "*" && account.photo != null)
                    throw Refused(412, "A photo is already saved.")
                account.photo = bytes
                account.photoRevision = UUID.randomUUID().toString()
                headers.set("ETag", "\"${account.photoRevision}\"")
                exchange.send(204, null)
            }
            "DELETE" -> {
                account.photo = null
                account.photoRevision = null
                account.photoRemoved = true
                exchange.send(204, null)
            }
            else -> throw Refused(405, "Method not allowed.")
        }
    }

    // A small solid square whose colour follows from the bot id.
    private fun portrait(id: String): ByteArray = synchronized(portraits) {
        if (id !in bots) throw Refused(404, "Unknown companion.")
        portraits.getOrPut(id) {
            val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
            val colour = id.hashCode() or 0x404040
            for (x in 0 until 48) for (y in 0 until 48) image.setRGB(x, y, colour)
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }

    private fun placeholderVideo(id: String) = "FeloChat stand-in placeholder video $id\n".repeat(64).toByteArray()
}

private fun HttpExchange.send(status: Int, body: ByteArray?, type: String = "application/json") {
    if (body == null) {
        sendResponseHeaders(status, -1)
        close()
        return
    }
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.use { it.write(body) }
}

private fun HttpExchange.json(status: Int, body: JSONObject) = send(status, body.toString().toByteArray())

private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

private fun JSONArray.strings() = List(length()) { getString(it) }
