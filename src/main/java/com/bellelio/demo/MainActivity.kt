/*
 * Hosts the Compose app and bridges platform events into DemoModel: notification intents, the
 * notification permission prompt, foreground tracking and payment checkout results. FeloChatApp
 * keeps every navigation choice in saveable state holders and picks one screen per frame through a
 * fixed precedence: access check, sign-in, onboarding, chat, expert, game, then the tab shell. The
 * top-level goBack and resetNavigation functions mutate those same holders, so back presses,
 * sign-out and a lost session all go through one path. Checkout runs in two steps: the model
 * supplies a key and subscription id to openCheckout, and the payment callbacks hand the stored id
 * back for verification. The sign-in screen and PhoneVerificationForm drive model.verification
 * through its send, verify, resend and reset steps.
 */
package com.bellelio.demo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements PaymentResultWithDataListener so the checkout sheet opened in openCheckout reports
 * its outcome to onPaymentSuccess or onPaymentError on this activity.
 */
class MainActivity : ComponentActivity(), PaymentResultWithDataListener {
    private val model: DemoModel by viewModels()
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires. The result is ignored: askNotificationPermission asks only once and does not
     * react to the answer.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    /**
     * Subscription id of the checkout that is open now, or null. It is written into the
     * saved-state bundle and read back in onCreate, so a payment result delivered to a recreated
     * activity can still be paired with its subscription.
     */
    private var checkoutSubscription: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkoutSubscription = savedInstanceState?.getString("checkoutSubscription")
        BotNotifications.createChannel(this)
        // Only a fresh launch handles the launch intent. After recreation the same intent would be
        // handled twice; later intents arrive through onNewIntent.
        if (savedInstanceState == null) openNotification(intent)
        setContent {
            val darkMode = model.darkMode
            // Keyed on darkMode, so the status and navigation bar style is applied again each time
            // the theme flips.
            LaunchedEffect(darkMode) {
                val transparent = android.graphics.Color.TRANSPARENT
                val style = if (darkMode) {
                    SystemBarStyle.dark(transparent)
                } else {
                    SystemBarStyle.light(transparent, android.graphics.Color.BLACK)
                }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            FeloChatTheme(dark = darkMode) {
                FeloChatApp(
                    model = model,
                    askNotificationPermission = ::askNotificationPermission,
                    onCheckout = { model.startCheckout(::openCheckout) }
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("checkoutSubscription", checkoutSubscription)
        super.onSaveInstanceState(outState)
    }

    /**
     * The options limit the sheet to a single UPI AutoPay block. The sequence lists only
     * block.upi, and show_default_blocks set to false hides the other payment methods.
     */
    private fun openCheckout(key: String, subscriptionId: String) {
        val upi = JSONObject().put("method", "upi")
        val block = JSONObject()
            .put("name", "UPI AutoPay")
            .put("instruments", JSONArray().put(upi))
        val display = JSONObject()
            .put("blocks", JSONObject().put("upi", block))
            .put("sequence", JSONArray().put("block.upi"))
            .put("preferences", JSONObject().put("show_default_blocks", false))
        val options = JSONObject()
            .put("name", getString(R.string.app_name))
            .put("subscription_id", subscriptionId)
            .put("config", JSONObject().put("display", display))
        // Stored before open so the success or error callback can match the result to this
        // subscription.
        checkoutSubscription = subscriptionId
        Checkout().apply {
            setKeyID(key)
            open(this@MainActivity, options)
        }
    }

    /**
     * Verification needs the subscription id, the payment id and a non-blank signature. If any of
     * them is missing, the result is reported as a checkout error and no verification is
     * attempted.
     */
    override fun onPaymentSuccess(paymentId: String?, data: PaymentData?) {
        val subscription = checkoutSubscription
        val signature = data?.signature
        // Cleared before the checks, so each stored id is consumed by only one callback, whatever
        // the outcome.
        checkoutSubscription = null
        if (subscription == null || paymentId == null || signature.isNullOrBlank()) {
            model.reportCheckoutError()
            return
        }
        model.verifyCheckout(subscription, paymentId, signature)
    }

    /**
     * Every error code is handled the same way. The response text and data are ignored and the
     * stored id is dropped.
     */
    override fun onPaymentError(code: Int, response: String?, data: PaymentData?) {
        checkoutSubscription = null
        model.reportCheckoutError()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the activity intent makes later reads of intent return this newest one, not the
        // launch intent.
        setIntent(intent)
        openNotification(intent)
    }

    private fun openNotification(intent: Intent) {
        // Intents that BotNotifications.target does not resolve to a bot and message pair are
        // ignored.
        BotNotifications.target(intent)?.let { (bot, message) ->
            model.openNotification(bot, message)
        }
    }

    private fun askNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // skip the prompt entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val preferences = getPreferences(MODE_PRIVATE)
        // The flag is written before launching, so the prompt appears at most once for this
        // activity's preferences, even if it is dismissed or denied.
        if (preferences.getBoolean("askedForReplyNotifications", false)) return
        preferences.edit().putBoolean("askedForReplyNotifications", true).apply()
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onStart() {
        super.onStart()
        // Verification resumes with this activity before foreground is set to true.
        model.verification.resume(this)
        model.foreground = true
    }

    override fun onStop() {
        // Cleared before super.onStop, the reverse order of onStart.
        model.foreground = false
        super.onStop()
    }
}

// ── Navigation ──────────────────────────────────────────────────────────

@Composable
fun FeloChatApp(
    model: DemoModel,
    askNotificationPermission: () -> Unit,
    onCheckout: () -> Unit,
) {
    // Kept as state holders so the top-level goBack and resetNavigation can change them; the
    // delegates below read and write the same states.
    val tabState = rememberSaveable { mutableStateOf(Tab.Companions) }
    val chatBotIdState = rememberSaveable { mutableStateOf<String?>(null) }
    val viewingBotProfileState = rememberSaveable { mutableStateOf(false) }
    val viewingSavedMemoryState = rememberSaveable { mutableStateOf(false) }
    val expertIdState = rememberSaveable { mutableStateOf<String?>(null) }
    val gameIdState = rememberSaveable { mutableStateOf<String?>(null) }
    // Title of the subscription sheet, such as "Subscription" or "Coin wallet". While it is null,
    // the sheet is hidden.
    val showWalletState = rememberSaveable { mutableStateOf<String?>(null) }
    // Records that the sheet has already been opened automatically for a zero balance, so it does
    // not reopen after the user closes it.
    val walletOpenedAtZeroState = rememberSaveable { mutableStateOf(false) }
    var tab by tabState
    var chatBotId by chatBotIdState
    var viewingBotProfile by viewingBotProfileState
    var viewingSavedMemory by viewingSavedMemoryState
    var expertId by expertIdState
    var gameId by gameIdState
    var showWallet by showWalletState
    var walletOpenedAtZero by walletOpenedAtZeroState
    // Keeps each chat's saveable UI state under its bot id, and the companions list under
    // "companions", so that state survives leaving a screen and coming back. resetNavigation
    // clears it.
    val chatDrafts = rememberSaveableStateHolder()
    val incoming = model.incomingBanner
    // The banner shows only when its bot id matches a bot in the current roster.
    val incomingBot = model.bots.firstOrNull { it.id == incoming?.bot }
    val snackbars = remember { SnackbarHostState() }
    // Each new banner seq cancels the previous timer and starts a fresh one. The dismiss call
    // carries the seq that this run was started for.
    LaunchedEffect(incoming?.seq) {
        if (incoming != null) {
            delay(4_500)
            model.dismissBanner(incoming.seq)
        }
    }
    // showSnackbar suspends until the snackbar goes away. Only then is the error cleared, which
    // lets the next error trigger this effect again.
    LaunchedEffect(model.notificationError) {
        model.notificationError?.let {
            snackbars.showSnackbar(it)
            model.dismissNotificationError()
        }
    }

    // Ids that match nothing in the current lists give null, so the when below falls through to
    // the next screen.
    val activeBot = model.bots.firstOrNull { it.id == chatBotId }
    val activeExpert = model.experts.firstOrNull { it.id == expertId }
    val activeGame = model.companions.firstOrNull { it.id == gameId }

    // The logic lives in the top-level goBack and resetNavigation below, which the compiled
    // lambda classes call too.
    fun goBack() = goBack(
        viewingSavedMemoryState, viewingBotProfileState, chatBotIdState, expertIdState, gameIdState, tabState,
    )
    fun resetNavigation() = resetNavigation(
        model, chatDrafts, tabState, chatBotIdState, viewingBotProfileState, viewingSavedMemoryState,
        expertIdState, gameIdState, showWalletState, walletOpenedAtZeroState,
    )

    // Also runs on first composition. Whenever there is no Firebase session, all navigation state
    // and chat drafts are cleared.
    LaunchedEffect(model.hasFirebaseSession) {
        if (!model.hasFirebaseSession) resetNavigation()
    }
    // Example: with a balance of 0 and the flag false, the sheet opens as "Subscription" and the
    // flag turns true, so closing it keeps it closed. If the balance rises to 5, the flag resets,
    // and a later drop to 0 opens the sheet again.
    LaunchedEffect(model.ready, model.catalogLoaded, model.balance, model.subscription) {
        if (model.ready && model.catalogLoaded && model.subscription != null) {
            if (model.balance > 0) walletOpenedAtZero = false
            else if (!walletOpenedAtZero) {
                walletOpenedAtZero = true
                showWallet = "Subscription"
            }
        }
    }
    // Route the pending push-notification target to its chat once the model
    // is ready; reruns when the roster changes.
    LaunchedEffect(model.notificationTarget, model.bots, model.ready) {
        if (!model.ready) return@LaunchedEffect
        // takeNotification hands over the target. Clearing the overlays is enough to show the
        // chat, because the chat branch wins over expert, game and tabs. gameId and tab stay as
        // they were and come back after the chat is left.
        model.takeNotification()?.let { botId ->
            showWallet = null
            viewingBotProfile = false
            viewingSavedMemory = false
            expertId = null
            chatBotId = botId
        }
    }
    // A chat counts as visible only while its own screen is showing. Its profile, saved memory or
    // the wallet sheet each set the value to null.
    LaunchedEffect(activeBot?.id, viewingBotProfile, viewingSavedMemory, showWallet) {
        model.visibleChat = activeBot
            ?.takeIf { !viewingBotProfile && !viewingSavedMemory && showWallet == null }
            ?.id
    }
    // Enabled only when goBack has a layer to unwind. Otherwise, and while the wallet sheet is
    // open, this handler does nothing and back falls to the activity's default handling.
    BackHandler(
        enabled = model.ready && showWallet == null && (
            activeBot != null ||
                expertId != null ||
                activeGame != null ||
                tab != Tab.Companions
            ),
    ) { goBack() }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Night,
        contentColor = Ink,
    ) {
        // safeDrawingPadding already takes care of the system bars and cutouts, and imePadding
        // lifts content above the keyboard.
        Box(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            when {
                // Has a Firebase session but is not yet signed into the app. This shows the access
                // check; Retry only sets model.foreground to true again.
                !model.signedIn && model.hasFirebaseSession -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        model.accessError ?: "Checking pre-beta access…",
                        color = Ink,
                    )
                    if (model.checkingAccess) CircularProgressIndicator()
                    else {
                        TextButton(onClick = { model.foreground = true }) { Text("Retry") }
                    }
                    TextButton(onClick = model::signOut) { Text("Sign out") }
                }

                !model.signedIn -> SignInScreen(model)

                model.needsOnboarding -> OnboardingScreen(model)

                activeBot != null -> {
                    // Keyed on bot id, so it is attempted whenever a different chat opens.
                    // askNotificationPermission itself limits the prompt to once.
                    LaunchedEffect(activeBot.id) { askNotificationPermission() }
                    val toggleCheckins: () -> Unit = {
                        model.changeNotificationSetting(activeBot.id, "paused", !activeBot.checkinsPaused)
                    }
                    when {
                        // Keying by bot id discards remembered SavedMemoryScreen state when the
                        // bot changes.
                        viewingSavedMemory -> key(activeBot.id) {
                            SavedMemoryScreen(
                                companion = activeBot,
                                model = model,
                                onBack = { goBack() },
                            )
                        }
                        // A bot with a non-null expert field gets the expert profile layout. Other
                        // bots get the companion profile.
                        viewingBotProfile -> if (activeBot.expert != null) {
                            ExpertProfile(
                                expert = activeBot,
                                onBack = { goBack() },
                                onToggleCheckins = toggleCheckins,
                            )
                        } else {
                            BotProfileScreen(
                                companion = activeBot,
                                onBack = { goBack() },
                                onToggleCheckins = toggleCheckins,
                            )
                        }
                        else -> chatDrafts.SaveableStateProvider(activeBot.id) {
                            // Wrapped in a provider keyed by bot id, so an unsent draft in one
                            // chat is not carried into another.
                            ChatScreen(
                                bot = activeBot,
                                model = model,
                                onBack = { goBack() },
                                onProfile = { viewingBotProfile = true },
                                onSavedMemory = { viewingSavedMemory = true },
                                onToggleCheckins = toggleCheckins,
                                onWallet = { showWallet = it },
                            )
                        }
                    }
                }

                // Opening the chat leaves expertId set. Back from that chat therefore returns to
                // this profile, because goBack clears the chat before the expert.
                activeExpert != null -> ExpertProfile(
                    expert = activeExpert,
                    onBack = { goBack() },
                    onMessage = {
                        viewingBotProfile = false
                        chatBotId = activeExpert.id
                    },
                )

                activeGame != null -> GameScreen(activeGame, onBack = { goBack() })

                else -> Column(Modifier.fillMaxSize()) {
                    // There is no top bar on the Profile tab. The model is passed only on
                    // Companions, where ProfileHeader replaces the logo and app name.
                    if (tab != Tab.Profile) {
                        TopBar(
                            balance = model.balance,
                            model = model.takeIf { tab == Tab.Companions },
                            onWallet = { showWallet = "Coin wallet" },
                        )
                    }
                    Box(Modifier.weight(1f)) {
                        when (tab) {
                            Tab.Companions -> chatDrafts.SaveableStateProvider("companions") {
                                CompanionsScreen(
                                    model = model,
                                    onOpen = {
                                        viewingBotProfile = false
                                        chatBotId = it.id
                                    },
                                    onWallet = { showWallet = it },
                                )
                            }
                            Tab.Experts -> ExpertsScreen(
                                model = model,
                                onConsult = { expertId = it.id },
                                onMessage = {
                                    expertId = null
                                    viewingBotProfile = false
                                    chatBotId = it.id
                                },
                            )
                            Tab.Fun -> FunScreen(
                                companions = model.companions,
                                onPlay = { gameId = it.id },
                            )
                            // Sign-out clears navigation before the model signs out. Account
                            // deletion clears it only in the callback that deleteAccount invokes.
                            Tab.Profile -> ProfileScreen(
                                model = model,
                                onWallet = { showWallet = "Coin wallet" },
                                onSignOut = { resetNavigation(); model.signOut() },
                                onDeleteAccount = { model.deleteAccount { resetNavigation() } },
                            )
                        }
                    }
                    TabBar(
                        selected = tab,
                        onSelect = { tab = it },
                    )
                }
            }
            // The banner is hidden until the model is ready and while the wallet sheet is open.
            // Opening it resets to the Companions tab with every overlay closed, so back from the
            // chat returns to the list.
            if (model.ready && incoming != null && incomingBot != null && showWallet == null) {
                MessageBanner(
                    bot = incomingBot,
                    message = incoming.message,
                    modifier = Modifier.align(Alignment.TopCenter).padding(10.dp),
                    onOpen = {
                        model.dismissBanner(incoming.seq)
                        tab = Tab.Companions
                        viewingBotProfile = false
                        viewingSavedMemory = false
                        expertId = null
                        gameId = null
                        chatBotId = incomingBot.id
                    },
                )
            }
            SnackbarHost(
                snackbars,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        // Drawn after the padded Box, on the Surface itself, so it covers whichever screen the
        // when chose.
        if (model.ready && showWallet != null) {
            SubscriptionSheet(
                model = model,
                onCheckout = onCheckout,
                onDismiss = {
                    showWallet = null
                },
            )
        }
    }
}

/**
 * Unwinds exactly one layer per call, in fixed priority: saved memory, profile, chat, expert,
 * game, then the tab. Example: Experts tab, expert profile, chat, then profile takes four backs.
 * They close the profile, the chat and the expert profile, then switch to Companions.
 */
internal fun goBack(
    viewingSavedMemory: MutableState<Boolean>,
    viewingBotProfile: MutableState<Boolean>,
    chatId: MutableState<String?>,
    expertId: MutableState<String?>,
    gameId: MutableState<String?>,
    tab: MutableState<Tab>,
) {
    when {
        viewingSavedMemory.value -> viewingSavedMemory.value = false
        viewingBotProfile.value -> viewingBotProfile.value = false
        chatId.value != null -> chatId.value = null
        expertId.value != null -> expertId.value = null
        gameId.value != null -> gameId.value = null
        else -> tab.value = Tab.Companions
    }
}

/**
 * Returns every navigation holder to its launch default and drops saved drafts. offeredAtZero is
 * reset too, so a zero balance can open the wallet sheet automatically once more.
 */
internal fun resetNavigation(
    model: DemoModel,
    drafts: SaveableStateHolder,
    tab: MutableState<Tab>,
    chatId: MutableState<String?>,
    viewingBotProfile: MutableState<Boolean>,
    viewingSavedMemory: MutableState<Boolean>,
    expertId: MutableState<String?>,
    gameId: MutableState<String?>,
    walletReason: MutableState<String?>,
    offeredAtZero: MutableState<Boolean>,
) {
    // Only the bots in the current roster have their draft states removed.
    model.bots.forEach { drafts.removeState(it.id) }
    drafts.removeState("companions")
    tab.value = Tab.Companions
    chatId.value = null
    viewingBotProfile.value = false
    viewingSavedMemory.value = false
    expertId.value = null
    gameId.value = null
    walletReason.value = null
    offeredAtZero.value = false
}

@Composable
private fun MessageBanner(
    bot: Companion,
    message: Message,
    modifier: Modifier,
    onOpen: () -> Unit,
) {
    // The whole card is the click target, so tapping anywhere opens the chat.
    Surface(
        onClick = onOpen,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = PanelHigh,
        shadowElevation = 8.dp,
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(bot, 36)
            Column(Modifier.weight(1f)) {
                Text(
                    bot.name,
                    fontWeight = FontWeight.SemiBold,
                    color = Ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A message with a photo path shows "Photo" in place of its text, cut to two
                // lines.
                Text(
                    if (message.photoPath != null) "Photo" else message.text,
                    fontSize = 13.sp,
                    color = Ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ── Chrome ──────────────────────────────────────────────────────────────

@Composable
private fun TopBar(balance: Int, model: DemoModel?, onWallet: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A non-null model means the Companions tab, which shows the profile header. Other tabs
        // show the app icon and name.
        if (model != null) ProfileHeader(model, Modifier.weight(1f))
        else {
            Image(
                painter = painterResource(R.mipmap.ic_felochat),
                contentDescription = null,
                modifier = Modifier.size(33.dp).clip(RoundedCornerShape(9.dp)),
            )
            Spacer(Modifier.width(8.dp))
            Heading(stringResource(R.string.app_name), size = 31, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.width(8.dp))
        OutlinedButton(
            onClick = onWallet,
            border = BorderStroke(1.dp, Line),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Symbol(Glyph.Coin, Gold, 17)
            Spacer(Modifier.width(6.dp))
            Text("$balance coins", fontWeight = FontWeight.Bold, color = Ink)
        }
    }
}

@Composable
private fun TabBar(selected: Tab, onSelect: (Tab) -> Unit) {
    HorizontalDivider(color = Line)
    // Insets are zero because the enclosing Box already applies safeDrawingPadding, and applying
    // them here too would add a second bottom inset.
    NavigationBar(
        containerColor = Night,
        windowInsets = WindowInsets(0),
    ) {
        // Shows one item per Tab entry, in declaration order. TabBarItemSymbol returns a
        // composable that is invoked inside the icon slot.
        Tab.entries.forEach { entry ->
            NavigationBarItem(
                selected = selected == entry,
                onClick = { onSelect(entry) },
                icon = { TabBarItemSymbol(entry, selected)() },
                label = { Text(entry.name) },
                colors = NavigationBarItemDefaults.colors(
                    selectedTextColor = Peach,
                    indicatorColor = PanelHigh,
                    unselectedTextColor = Muted,
                ),
            )
        }
    }
}

// ── Sign-in ─────────────────────────────────────────────────────────────

@Composable
private fun SignInScreen(model: DemoModel) {
    // Saveable, so an open policy survives recreation. The "privacy" or "terms" value is passed to
    // PolicyScreen, which replaces the whole sign-in screen.
    var policy by rememberSaveable { mutableStateOf<String?>(null) }
    policy?.let { PolicyScreen(it, onBack = { policy = null }); return }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
    ) {
        // Leaves room for the form below the media. For example, a maxHeight of 800dp gives 474dp,
        // 400dp gives 74dp (raised to 120dp), and 900dp gives 574dp (capped at 480dp).
        val mediaHeight = (maxHeight - 326.dp).coerceIn(120.dp, 480.dp)
        // With a minimum height equal to the viewport and SpaceBetween, the form sits at the
        // bottom on tall screens. On short screens it scrolls instead.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(top = 14.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            SignInCarousel(Modifier.fillMaxWidth().height(mediaHeight))
            Column(
                Modifier.fillMaxWidth().padding(top = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(if (model.verification.codeSent) "Enter your code" else "Sign in", fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold, color = Ink)
                PhoneVerificationForm(model)
                Text(
                    "Adults 18+ only. Account setup requires age confirmation and policy acceptance.",
                    fontSize = 12.sp,
                    color = Muted,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = { policy = "privacy" }) { Text("Privacy") }
                    TextButton(onClick = { policy = "terms" }) { Text("Terms") }
                }
                model.accessError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

@Composable
fun PhoneVerificationForm(model: DemoModel, changeNumber: Boolean = false) {
    // The activity is resolved here, so the form throws if it is hosted outside an Activity
    // context.
    val activity = LocalContext.current.findActivity()
    val verification = model.verification
    // The number input is saveable and seeded from verification. The code field is only
    // remembered, so recreation empties it.
    val input = rememberSaveable { mutableStateOf(verification.number) }
    val code = remember { mutableStateOf("") }
    // While a send or a verify is in flight, every input and button is disabled.
    val working = verification.sending || verification.submitting
    if (verification.codeSent) {
        Text("Enter the code sent to +91 ${verification.number}.", color = Muted)
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.filter { c -> c in '0'..'9' }.take(6) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            label = { Text("Verification code") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        PrimaryButton(
            if (verification.submitting) "Verifying…" else if (changeNumber) "Verify and save" else "Verify and continue",
            onClick = { verification.verify(code.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working && code.value.length == 6,
            Glyph.Arrow,
        )
        Row {
            TextButton(
                onClick = { verification.reset(); code.value = "" },
                enabled = !working,
            ) { Text("Change number") }
            TextButton(
                onClick = { code.value = ""; verification.resend(activity) },
                enabled = verification.canResend && !working,
            ) { Text(if (verification.sending) "Sending…" else "Resend code") }
        }
    } else {
        Text("Enter your 10-digit mobile number.", color = Muted)
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it.filter { c -> c in '0'..'9' }.take(10) },
            label = { Text(if (changeNumber) "New mobile number" else "Mobile number") },
            prefix = { Text("+91 ") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        PrimaryButton(
            when {
                verification.submitting -> "Verifying…"
                verification.sending -> "Sending…"
                else -> "Send SMS code"
            },
            onClick = { verification.start(activity, input.value, changeNumber) },
            modifier = Modifier.fillMaxWidth(),
            enabled = model.authConfigured && !working && input.value.length == 10
                && (!changeNumber || input.value != model.phoneNumber),
            Glyph.Arrow,
        )
        if (!model.authConfigured)
            Text("Phone sign-in is unavailable in this build.", color = Muted)
    }
    // Verification errors show under both the number and the code steps.
    verification.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Compose's LocalContext may be a ContextWrapper, so the chain is followed through baseContext
 * until an Activity is found. If the chain ends without one, it throws.
 */
private tailrec fun Context.findActivity(): Activity =
    this as? Activity
        ?: (this as? ContextWrapper)?.baseContext?.findActivity()
        ?: throw IllegalStateException("Phone verification requires an activity")
