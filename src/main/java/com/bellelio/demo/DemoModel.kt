package com.bellelio.demo

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * In milliseconds: 1.45 seconds.
 */
internal const val ReplyDelayMillis = 1450L

// Guidance ids that are no longer offered.
private val LegacyGuidanceIds = setOf("unwind", "decide", "confidence")

/** A message in the outbox until the server confirms it; failed offers Retry and Cancel. */
data class PendingMessage(val message: Message, val failed: Boolean = false)

class DemoModel(application: Application) : AndroidViewModel(application) {
    private val app get() = getApplication<Application>()
    // The real FirebaseAuth throws when the app has no Firebase configuration; then sign-in is off.
    private val auth: FirebaseAuth? = runCatching { FirebaseAuth.getInstance() }.getOrNull()
    val authConfigured = auth != null
    val verification = PhoneVerification(auth, ::syncAccount)

    // ── Account ──
    var uid by mutableStateOf<String?>(null); private set
    // The ten digits after +91, as the phone form compares them.
    var phoneNumber by mutableStateOf<String?>(null); private set
    var hasFirebaseSession by mutableStateOf(false); private set
    // True once the server accepted this sign-in (pre-beta access).
    var signedIn by mutableStateOf(false); private set
    var accessError by mutableStateOf<String?>(null); private set
    var checkingAccess by mutableStateOf(false); private set
    private var accessJob: Job? = null
    val profileEdits = Channel<Unit>(Channel.CONFLATED)

    // Setting true (start, or Retry on the access gate) checks again that the sign-in is still valid.
    var foreground = false
        set(value) {
            field = value
            BotNotifications.foreground = value
            if (value) checkAccess()
        }

    // ── Onboarding ──
    var onboarding by mutableStateOf<OnboardingSnapshot?>(null); private set
    var onboardingError by mutableStateOf<String?>(null); private set
    var onboardingChecking by mutableStateOf(false); private set
    val needsOnboarding get() = onboarding?.complete != true
    val ready get() = signedIn && !needsOnboarding

    // ── Catalog ──
    var bots by mutableStateOf<List<Companion>>(emptyList())
    val companions get() = bots.filter { it.expert == null }
    val experts get() = bots.filter { it.expert != null }
    var balance by mutableStateOf(0)
    var subscription by mutableStateOf<SubscriptionOffer?>(null); private set
    var catalogLoaded by mutableStateOf(false); private set
    var catalogError by mutableStateOf<String?>(null); private set
    var catalogRefreshing by mutableStateOf(false); private set
    var catalogJob: Job? = null; private set

    // ── Chats ──
    val transcripts = mutableStateMapOf<String, List<Message>>()
    val pending = mutableStateMapOf<String, PendingMessage>()
    val chatRevisions = mutableStateMapOf<String, String>()
    val chatErrors = mutableStateMapOf<String, String>()
    // The server's recent chats, for companions whose chat isn't held on the device.
    var remoteChats by mutableStateOf<List<ChatPreview>>(emptyList())
    private val olderPages = mutableStateMapOf<String, Boolean>()
    private val clearingChats = mutableStateListOf<String>()
    private val loadingOlder = mutableSetOf<String>()
    // When each chat was last seen, for the unread badges.
    private val readAt = mutableStateMapOf<String, Long>()

    // ── Notifications ──
    var pushRegistered by mutableStateOf(false); private set
    val updatingNotifications = mutableStateListOf<String>()
    var notificationError by mutableStateOf<String?>(null)
    var incomingBanner by mutableStateOf<IncomingBanner?>(null); private set
    private var bannerSeq = 0L
    // Replies already announced, so a reply seen by both the send and a reload shows one banner.
    private val announced = mutableSetOf<String>()
    // Account and bot of a tapped notification, until the chat opens.
    var notificationTarget by mutableStateOf<Pair<String, String>?>(null); private set

    // Set by the UI while a chat is on screen; opening it loads it and marks its replies read.
    var visibleChat: String? = null
        set(value) {
            // Replies that came in while the chat was showing count as read once it closes.
            field?.let(::markRead)
            field = value
            if (value == null) return
            markRead(value)
            val account = currentAccount() ?: return
            viewModelScope.launch { loadChat(account, value) }
        }

    // ── Profile ──
    var profileName by mutableStateOf(""); private set
    var profilePhoto by mutableStateOf<Uri?>(null); private set
    var profileGender by mutableStateOf<ProfileGender?>(null); private set
    var darkMode by mutableStateOf(false); private set

    // ── Billing ──
    var billingMessage by mutableStateOf<String?>(null)
    var billingBusy by mutableStateOf(false)
    var subscriptionBusy by mutableStateOf(false); private set
    var paywallVideo by mutableStateOf<File?>(null); private set

    init {
        syncAccount()
    }

    private fun currentAccount(): FirebaseUser? = auth?.currentUser?.takeIf { it.uid == uid }

    private fun preferences(account: String) =
        app.getSharedPreferences("debu_$account", Context.MODE_PRIVATE)

    private fun chatCache(account: String) = File(app.cacheDir, "chats/$account")

    // Reads the signed-in user again: after sign-in, a number change, sign-out or deletion.
    fun syncAccount() {
        val account = auth?.currentUser
        hasFirebaseSession = account != null
        phoneNumber = account?.phoneNumber?.removePrefix("+91")
        profileName = account?.displayName.orEmpty()
        if (account?.uid == uid) return
        // Another account (or none): nothing of the previous one stays on screen.
        uid = account?.uid
        catalogJob?.cancel()
        accessJob?.cancel()
        signedIn = false; accessError = null; checkingAccess = account != null
        onboarding = null; onboardingError = null; onboardingChecking = false
        bots = emptyList(); balance = 0; subscription = null
        catalogLoaded = false; catalogError = null; catalogRefreshing = false
        transcripts.clear(); pending.clear(); chatRevisions.clear(); chatErrors.clear()
        remoteChats = emptyList(); olderPages.clear(); clearingChats.clear(); loadingOlder.clear(); readAt.clear()
        pushRegistered = false; updatingNotifications.clear(); notificationError = null
        incomingBanner = null; announced.clear()
        profilePhoto = null; profileGender = null; darkMode = false
        billingMessage = null; billingBusy = false; subscriptionBusy = false; paywallVideo = null
        if (account == null) return
        restoreAccount(account.uid)
        if (foreground) checkAccess()
    }

    // The outbox, chat cache, read marks, dark mode and profile photo kept on this device.
    private fun restoreAccount(account: String) {
        val saved = preferences(account)
        darkMode = saved.getBoolean("dark_mode", false)
        saved.all.forEach { (key, value) ->
            if (key.startsWith("read_") && value is Long) readAt[key.removePrefix("read_")] = value
        }
        val outbox = JSONObject(saved.getString("outbox", null) ?: "{}")
        outbox.keys().forEach { bot ->
            // An entry left from a previous run was never confirmed, so it offers Retry.
            if (bot !in LegacyGuidanceIds) pending[bot] = PendingMessage(outbox.getJSONObject(bot).botMessage(), failed = true)
        }
        chatCache(account).listFiles()?.forEach { file ->
            val bot = file.nameWithoutExtension
            if (bot in LegacyGuidanceIds) return@forEach
            runCatching { JSONObject(file.readText()) }.getOrNull()?.let { cached ->
                chatRevisions[bot] = cached.getString("revision")
                olderPages[bot] = cached.optBoolean("hasOlder")
                transcripts[bot] = cached.getJSONArray("messages").objects().map { it.botMessage() }
            }
        }
        val photo = saved.getString("profile_photo", null)?.let(Uri::parse)
        profilePhoto = photo?.takeIf { ProfilePhotoCache(app, account).revision(it) != null }
    }

    private fun checkAccess() {
        val account = currentAccount() ?: return
        if (accessJob?.isActive == true) return
        checkingAccess = true
        accessError = null
        // The stored gender is read with the first check of a sign-in.
        val includeGender = !signedIn
        accessJob = viewModelScope.launch {
            // The check waits on the token task, which must not block the main thread.
            val (status, detail) = withContext(Dispatchers.IO) { foregroundSessionCheck(account, includeGender) }
            if (uid != account.uid) return@launch
            checkingAccess = false
            when (status) {
                200 -> {
                    if (includeGender) profileGender = ProfileGender.from(detail)
                    if (!signedIn) {
                        signedIn = true
                        retryOnboarding()
                        syncProfilePhoto(account)
                    }
                }
                401 -> {
                    signOut()
                    accessError = "Your sign-in has ended. Sign in again."
                }
                403 -> {
                    signedIn = false
                    accessError = detail ?: "This number doesn’t have pre-beta access yet."
                }
                // A transient failure keeps a confirmed session; before that the gate offers Retry.
                else -> if (!signedIn) accessError = "Couldn’t check your access. Check your connection and retry."
            }
        }
    }

    // GET session with the raw token: the status, and on 200 the stored gender (when asked for),
    // otherwise the server's error text.
    suspend fun checkServerSession(token: String, includeGender: Boolean): Pair<Int, String?> =
        withContext(Dispatchers.IO) {
            val connection = URI.create("${BuildConfig.BOT_API_URL}/api/app/session").toURL()
                .openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 5_000
                connection.readTimeout = 12_000
                connection.setRequestProperty("Authorization", "Bearer $token")
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val body = runCatching { JSONObject(stream.bufferedReader().use { it.readText() }) }.getOrNull()
                status to if (status == 200) {
                    body?.takeIf { includeGender && !it.isNull("gender") }?.getString("gender")
                } else {
                    body?.optString("error")?.takeIf(String::isNotBlank)
                }
            } finally {
                connection.disconnect()
            }
        }

    fun signOut() {
        uid?.let { BotNotifications.clear(app, it) }
        auth?.signOut()
        verification.reset()
        syncAccount()
    }

    fun deleteAccount(onDone: () -> Unit) {
        val account = currentAccount() ?: return
        accessError = null
        viewModelScope.launch {
            try {
                BotApi.request(account, "account/delete", JSONObject())
                account.delete().await()
                preferences(account.uid).edit().clear().apply()
                chatCache(account.uid).deleteRecursively()
                File(app.filesDir, "chat-photos/${account.uid}").deleteRecursively()
                ProfilePhotoCache(app, account.uid).clear()
                signOut()
                onDone()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (uid == account.uid) {
                    accessError = (error as? BotApiError)?.message
                        ?: error.authMessage("Couldn’t delete your account. Try again.")
                }
            }
        }
    }

    fun clearAccountError() {
        accessError = null
    }

    // ── Onboarding ──

    fun retryOnboarding() {
        val account = currentAccount() ?: return
        if (onboardingChecking) return
        onboardingChecking = true
        onboardingError = null
        viewModelScope.launch {
            try {
                val snapshot = BotApi.request(account, "onboarding").onboardingSnapshot()
                if (uid != account.uid) return@launch
                onboarding = snapshot
                if (snapshot.complete) refreshCatalog()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (uid == account.uid) {
                    onboardingError = (error as? BotApiError)?.message
                        ?: "Couldn’t load your setup. Check your connection and try again."
                }
            } finally {
                if (uid == account.uid) onboardingChecking = false
            }
        }
    }

    // Failures are thrown to the onboarding form, which shows them and unlocks.
    suspend fun completeOnboarding(
        ageRange: String,
        ageConfirmed: Boolean,
        gender: String,
        termsVersion: String,
        privacyVersion: String,
    ) {
        val account = currentAccount() ?: throw BotApiError(401, "Sign in again.")
        val body = JSONObject().put("ageRange", ageRange).put("ageConfirmed", ageConfirmed)
            .put("gender", gender).put("termsVersion", termsVersion).put("privacyVersion", privacyVersion)
        val snapshot = BotApi.request(account, "onboarding", body).onboardingSnapshot()
        if (uid != account.uid) return
        ProfileGender.from(gender)?.let { profileGender = it }
        onboarding = snapshot
        if (snapshot.complete) refreshCatalog()
    }

    // ── Catalog ──

    fun refreshCatalog(manual: Boolean = false) {
        val account = currentAccount() ?: return
        if (manual) catalogRefreshing = true
        // A load already running answers this call too.
        if (catalogJob?.isActive == true) return
        catalogJob = viewModelScope.launch {
            try {
                val result = BotApi.request(account, "catalog")
                if (uid != account.uid) return@launch
                bots = result.getJSONArray("bots").objects().map { it.companion() }
                    .filterNot { it.id in LegacyGuidanceIds }
                balance = result.getInt("balance")
                subscription = result.optJSONObject("subscription")?.subscriptionOffer()
                remoteChats = result.getJSONArray("chats").objects().mapNotNull { chat ->
                    bots.firstOrNull { it.id == chat.getString("bot") }
                        ?.let { ChatPreview(it, chat.optJSONObject("reply")?.botMessage()) }
                }
                // BotNotifications reads the mute flags from the account's preferences.
                bots.forEach { rememberMute(account.uid, it.id, it.notificationsMuted) }
                catalogLoaded = true
                catalogError = null
                // Push registration may never answer here, so it runs outside the catalog job.
                if (!pushRegistered) viewModelScope.launch { refreshCatalogPush(account) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (uid == account.uid) {
                    catalogError = (error as? BotApiError)?.message ?: "Couldn’t load companions. Pull down to try again."
                }
            } finally {
                if (uid == account.uid) catalogRefreshing = false
            }
        }
    }

    // ── Chats ──

    // The transcript followed by the outbox entry. A reply shows after the typing delay from
    // when it was sent.
    fun chat(companion: Companion): List<Message> {
        val messages = transcripts[companion.id].orEmpty().map {
            if (it.fromUser || it.visibleAt > 0L || it.sentAt == 0L) it
            else it.copy(visibleAt = it.sentAt + ReplyDelayMillis)
        }
        val outgoing = pending[companion.id] ?: return messages
        if (messages.any { it.id == outgoing.message.id }) return messages
        return messages + outgoing.message.copy(delivery = Delivery.Single, retryable = outgoing.failed)
    }

    fun chatError(id: String): String? = chatErrors[id]

    fun canChat(companion: Companion) = balance >= companion.price

    fun sendChat(companion: Companion, text: String, attachment: ChatAttachment?): SendResult {
        if (text.length > ChatTextLimit) return SendResult.TooLong
        if (!canChat(companion)) return SendResult.NeedsCoins
        val account = currentAccount() ?: return SendResult.Typing
        // One message at a time: wait while one is in the outbox (sending, or failed until Retry or
        // Cancel) or a reply is still being typed.
        val waiting = companion.id in pending || chat(companion).any {
            !it.fromUser && (it.generating || it.typingDelay() > 0L)
        }
        if (waiting) return SendResult.Typing
        // The chat server takes text only (sendToServer sends no media): a photo stays on the device
        // and goes out as its caption, "Photo" when none was typed.
        val photo = attachment?.let { savePhoto(account.uid, it.uri) ?: return SendResult.AttachmentUnavailable }
        val message = Message(
            text = text.trim().ifEmpty { if (photo != null) "Photo" else "" },
            fromUser = true,
            sentAt = System.currentTimeMillis(),
            id = UUID.randomUUID().toString(),
            delivery = Delivery.Single,
            photoPath = photo,
        )
        pending[companion.id] = PendingMessage(message)
        saveOutbox(account.uid)
        chatErrors.remove(companion.id)
        deliver(account, companion.id, message, retry = false)
        return SendResult.Sent
    }

    private fun deliver(account: FirebaseUser, bot: String, message: Message, retry: Boolean) {
        viewModelScope.launch {
            // A chat never loaded is loaded first: a revision learned during the send would drop the reply.
            // So is a retried one: a send refused for a chat cleared elsewhere (409) needs its new revision.
            if (retry || bot !in chatRevisions) loadChat(account, bot)
            val before = transcripts[bot].orEmpty()
            sendToServer(account, bot, message, retry, chatRevisions[bot] ?: "")
            if (uid != account.uid) return@launch
            announce(bot, before)
        }
    }

    // A copy under the app's files, readable after the picker's grant ends; null when it can't be read.
    private fun savePhoto(account: String, uri: Uri): String? = runCatching {
        app.contentResolver.openInputStream(uri)?.use { input ->
            File(app.filesDir, "chat-photos/$account/${UUID.randomUUID()}").apply {
                parentFile?.mkdirs()
                outputStream().use { input.copyTo(it) }
            }.path
        }
    }.getOrNull()

    // A failed outbox entry goes again as it is; a failed reply asks again for the message it answers.
    fun retryChat(id: String, message: Message) {
        val account = currentAccount() ?: return
        val outgoing = pending[id]
        val request = if (outgoing?.message?.id == message.id) {
            pending[id] = outgoing.copy(failed = false)
            saveOutbox(account.uid)
            outgoing.message
        } else {
            transcripts[id]?.firstOrNull { it.id == message.replyTo } ?: message
        }
        chatErrors.remove(id)
        deliver(account, id, request, retry = true)
    }

    fun discardPending(id: String) {
        pending.remove(id)
        chatErrors.remove(id)
        uid?.let(::saveOutbox)
    }

    fun clearChat(id: String) {
        val account = currentAccount() ?: return
        if (id in clearingChats) return
        clearingChats += id
        viewModelScope.launch {
            try {
                val result = BotApi.request(account, "chats/$id/clear", JSONObject().put("revision", chatRevisions[id] ?: ""))
                if (uid != account.uid) return@launch
                // The new revision also drops replies still on their way to the cleared chat.
                chatRevisions[id] = result.getString("revision")
                transcripts[id] = emptyList()
                olderPages.remove(id)
                pending.remove(id)
                chatErrors.remove(id)
                remoteChats = remoteChats.filterNot { it.companion.id == id }
                saveOutbox(account.uid)
                cacheChat(account.uid, id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (uid == account.uid) chatErrors[id] = (error as? BotApiError)?.message ?: "Couldn’t clear the chat. Try again."
            } finally {
                if (uid == account.uid) clearingChats.remove(id)
            }
        }
    }

    fun isClearingChat(id: String) = id in clearingChats

    fun hasOlder(id: String) = olderPages[id] == true

    fun loadOlder(id: String) {
        val account = currentAccount() ?: return
        val oldest = transcripts[id]?.firstOrNull() ?: return
        if (!loadingOlder.add(id)) return
        viewModelScope.launch {
            try {
                val result = BotApi.request(account, "chats/$id?before=${oldest.id}")
                // A page from another revision belongs to a chat cleared meanwhile.
                if (uid != account.uid || result.getString("revision") != chatRevisions[id]) return@launch
                val current = transcripts[id].orEmpty()
                val older = result.getJSONArray("messages").objects().map { it.botMessage() }
                transcripts[id] = older.filter { old -> current.none { it.id == old.id } } + current
                olderPages[id] = result.optBoolean("hasOlder")
                cacheChat(account.uid, id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (uid == account.uid) chatErrors[id] = (error as? BotApiError)?.message ?: "Couldn’t load older messages."
            } finally {
                loadingOlder.remove(id)
            }
        }
    }

    // Reloads the newest page. Failures are left for the next reload, so a watch keeps polling.
    suspend fun loadChat(account: FirebaseUser, bot: String, expectedTurn: Long? = null) {
        val result = try {
            BotApi.request(account, "chats/$bot")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return
        }
        if (uid != account.uid) return
        // An answer older than the turn a send returned was read before the reply; the next poll asks again.
        if (expectedTurn != null && result.optLong("turn") < expectedTurn) return
        val revision = result.getString("revision")
        val before = transcripts[bot].orEmpty()
        // A photo saved on this device stays with its message (the server keeps the caption only).
        val messages = result.getJSONArray("messages").objects().map { it.botMessage() }
            .map { new -> before.firstOrNull { it.id == new.id }?.photoPath?.let { new.copy(photoPath = it) } ?: new }
        // Older pages already loaded stay in front of the newest page unless the chat was cleared.
        val first = messages.firstOrNull()?.sentAt ?: Long.MAX_VALUE
        val older = if (revision == chatRevisions[bot]) before.filter { it.sentAt < first } else emptyList()
        chatRevisions[bot] = revision
        transcripts[bot] = older + messages
        if (older.isEmpty()) olderPages[bot] = result.optBoolean("hasOlder")
        cacheChat(account.uid, bot)
        announce(bot, before)
    }

    // A new reply for a chat that isn't on screen shows the in-app banner.
    private fun announce(bot: String, before: List<Message>) {
        val known = before.mapTo(HashSet()) { it.id }
        val fresh = transcripts[bot].orEmpty().filter {
            !it.fromUser && !it.generating && it.id !in known && announced.add(it.id)
        }
        if (fresh.isNotEmpty() && bot != visibleChat && foreground) {
            incomingBanner = IncomingBanner(++bannerSeq, bot, fresh.last())
        }
    }

    fun cacheChat(account: String, bot: String) {
        val folder = chatCache(account).apply { mkdirs() }
        val cached = JSONObject()
            .put("revision", chatRevisions[bot] ?: "")
            .put("hasOlder", olderPages[bot] == true)
            .put("messages", JSONArray(transcripts[bot].orEmpty().map { it.cachedJson() }))
        File(folder, "$bot.json").writeText(cached.toString())
    }

    fun saveOutbox(account: String) {
        val outbox = JSONObject()
        pending.forEach { (bot, entry) -> outbox.put(bot, entry.message.cachedJson()) }
        preferences(account).edit().putString("outbox", outbox.toString()).apply()
    }

    fun recentChats(): List<ChatPreview> {
        // A chat held on the device shows its own last reply; the server's list covers the rest.
        val local = bots.mapNotNull { bot ->
            transcripts[bot.id]?.takeIf { it.isNotEmpty() }?.let { ChatPreview(bot, it.lastOrNull { message -> !message.fromUser }) }
        }
        val remote = remoteChats.filter { chat -> local.none { it.companion.id == chat.companion.id } }
        return (local + remote).sortedWith(ChatPreviewReplyComparator())
    }

    fun unreadCount(id: String): Int {
        val seen = readAt[id] ?: 0L
        val messages = transcripts[id] ?: listOfNotNull(remoteChats.firstOrNull { it.companion.id == id }?.reply)
        return messages.count { !it.fromUser && it.sentAt > seen }
    }

    private fun markRead(bot: String) {
        val account = uid ?: return
        val latest = transcripts[bot].orEmpty().maxOfOrNull { it.sentAt } ?: 0L
        val seen = maxOf(System.currentTimeMillis(), latest)
        readAt[bot] = seen
        preferences(account).edit().putLong("read_$bot", seen).apply()
    }

    // Load (404 when nothing is saved) or save; errors go to the saved-memory screen.
    suspend fun savedMemory(id: String): JSONObject =
        BotApi.request(currentAccount() ?: throw BotApiError(401, "Sign in again."), "chats/$id/memory")

    suspend fun savedMemory(id: String, revision: Long, bullets: List<String>): JSONObject =
        BotApi.request(
            currentAccount() ?: throw BotApiError(401, "Sign in again."),
            "chats/$id/memory",
            JSONObject().put("revision", revision).put("bullets", JSONArray(bullets)),
        )

    // ── Notifications ──

    suspend fun registerForPush(account: FirebaseUser) {
        // Without Firebase's push servers this fails; watchReply then posts reply notifications.
        val registered = try {
            BotNotifications.register(account)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        if (uid == account.uid) pushRegistered = registered
    }

    fun rememberMute(account: String, bot: String, muted: Boolean) {
        preferences(account).edit().putBoolean("muted_$bot", muted).apply()
    }

    fun changeNotificationSetting(id: String, setting: String, enabled: Boolean) {
        val account = currentAccount() ?: return
        if (id in updatingNotifications) return
        updatingNotifications += id
        viewModelScope.launch { changeNotificationSetting(account, id, setting, enabled) }
    }

    fun dismissNotificationError() {
        notificationError = null
    }

    fun dismissBanner(seq: Long) {
        if (incomingBanner?.seq == seq) incomingBanner = null
    }

    fun openNotification(account: String, bot: String) {
        notificationTarget = account to bot
    }

    // The tapped bot once its account is signed in and the bot is in the roster.
    fun takeNotification(): String? {
        val (account, bot) = notificationTarget ?: return null
        if (account != uid) {
            notificationTarget = null
            return null
        }
        if (bots.none { it.id == bot }) return null
        notificationTarget = null
        return bot
    }

    // ── Profile ──

    // Null on success, else the message to show; request failures are thrown to the dialog.
    suspend fun updateProfile(name: String, photo: Uri?, photoEdited: Boolean): String? {
        val account = currentAccount() ?: return "Sign in again."
        val trimmed = name.trim()
        if (trimmed != profileName) {
            val update = UserProfileChangeRequest.Builder().setDisplayName(trimmed).build()
            if (!withContext(Dispatchers.IO) { syncProfileNameSynced(account, update) }) {
                return "Couldn’t save your name. Try again."
            }
            if (uid != account.uid) return null
            profileName = trimmed
        }
        if (photoEdited) {
            val cache = ProfilePhotoCache(app, account.uid)
            val saved = if (photo == null) {
                BotApi.removeProfilePhoto(account)
                cache.clear()
                null
            } else {
                val bytes = app.contentResolver.encodeProfilePhoto(photo)
                cache.save(BotApi.uploadProfilePhoto(account, bytes), bytes)
            }
            if (uid != account.uid) return null
            rememberProfilePhoto(account.uid, saved)
        }
        profileEdits.trySend(Unit)
        return null
    }

    private fun rememberProfilePhoto(account: String, photo: Uri?) {
        profilePhoto = photo
        preferences(account).edit().putString("profile_photo", photo?.toString()).apply()
    }

    // Brings the device's copy of the profile photo in step with the server.
    private fun syncProfilePhoto(account: FirebaseUser) {
        val cache = ProfilePhotoCache(app, account.uid)
        viewModelScope.launch {
            try {
                val local = profilePhoto
                val saved = when (val result = BotApi.profilePhoto(account, cache.revision(local))) {
                    is ProfilePhotoResult.Image -> cache.save(result.revision, result.bytes)
                    ProfilePhotoResult.Unchanged -> local
                    ProfilePhotoResult.Removed -> null.also { cache.clear() }
                    // The server never had one: a photo kept here goes up, unless one arrived meanwhile.
                    ProfilePhotoResult.Unset -> local?.path?.let { path ->
                        val bytes = withContext(Dispatchers.IO) { File(path).readBytes() }
                        cache.save(BotApi.uploadProfilePhoto(account, bytes, onlyIfUnset = true), bytes)
                    }
                }
                if (uid == account.uid) rememberProfilePhoto(account.uid, saved)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The cached photo stays until the next sign-in.
            }
        }
    }

    // Failures are thrown to the gender dialog.
    suspend fun updateGender(gender: ProfileGender, onboarding: Boolean) {
        val account = currentAccount() ?: throw BotApiError(401, "Sign in again.")
        val stored = updateAccountGender(account, gender, onboarding)
        if (uid == account.uid) profileGender = stored
    }

    fun setDarkModeEnabled(enabled: Boolean) {
        darkMode = enabled
        uid?.let { preferences(it).edit().putBoolean("dark_mode", enabled).apply() }
    }

    // ── Billing ──

    // Asks the server for a checkout and opens it; the result comes back through MainActivity.
    fun startCheckout(open: (String, String) -> Unit) {
        val account = currentAccount() ?: return
        if (billingBusy) return
        billingBusy = true
        billingMessage = null
        viewModelScope.launch {
            billingRequest(account) {
                val checkout = BotApi.request(it, "subscription/checkout", JSONObject())
                if (uid == it.uid) open(checkout.getString("key"), checkout.getString("subscriptionId"))
            }
        }
    }

    fun verifyCheckout(subscriptionId: String, paymentId: String, signature: String) {
        val account = currentAccount() ?: return
        billingBusy = true
        billingMessage = null
        viewModelScope.launch {
            billingRequest(account) { verifyCheckout(it, subscriptionId, paymentId, signature) }
        }
    }

    fun reportCheckoutError() {
        billingBusy = false
        billingMessage = "The payment didn’t go through. You haven’t been charged."
    }

    fun cancelAutoPay() {
        val account = currentAccount() ?: return
        if (subscriptionBusy) return
        subscriptionBusy = true
        billingMessage = null
        viewModelScope.launch {
            billingRequest(account) {
                val offer = BotApi.request(it, "subscription/cancel", JSONObject()).subscriptionOffer()
                if (uid == it.uid) {
                    subscription = offer
                    billingMessage = "Auto-renewal cancelled."
                }
            }
            if (uid == account.uid) subscriptionBusy = false
        }
    }

    // Without a video the sheet keeps its still image.
    fun loadPaywallVideo() {
        val account = currentAccount() ?: return
        val revision = subscription?.videoRevision ?: return
        if (paywallVideo?.nameWithoutExtension == revision) return
        viewModelScope.launch {
            try {
                val video = BotApi.paywallVideo(account, revision, app.cacheDir)
                if (uid == account.uid) paywallVideo = video
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
        }
    }
}

private fun JSONArray.strings() = List(length()) { getString(it) }

private fun JSONObject.companion() = Companion(
    id = getString("id"),
    name = getString("name"),
    age = optInt("age"),
    role = optString("role"),
    intro = optString("intro"),
    portraitUrl = optString("portrait"),
    online = optBoolean("online"),
    price = optInt("price", 1),
    fullName = optString("fullName"),
    portraitRevision = optInt("portraitRevision"),
    notificationsMuted = optBoolean("muted"),
    checkinsPaused = optBoolean("paused"),
    memorySummaries = optJSONArray("memorySummaries")?.strings().orEmpty(),
    expert = optJSONObject("expert")?.let {
        Expertise(
            category = it.getString("category"),
            specialty = it.optString("specialty"),
            tags = it.optJSONArray("tags")?.strings().orEmpty(),
            videoPath = if (it.isNull("video")) null else it.getString("video"),
        )
    },
)
