package com.bellelio.demo

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity(), PaymentResultWithDataListener {
    private val model: DemoModel by viewModels()
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    /**
     * Subscription whose checkout is open. Null when no checkout is pending.
     */
    private var checkoutSubscription: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored so a payment result delivered after recreation still pairs with its
        // subscription.
        checkoutSubscription = savedInstanceState?.getString("checkoutSubscription")
        BotNotifications.createChannel(this)
        // Only on a fresh start: a recreated activity keeps its old intent and must not reopen it.
        // Later intents arrive through onNewIntent.
        if (savedInstanceState == null) openNotification(intent)
        setContent {
            val darkMode = model.darkMode
            // Keyed on darkMode so the bar style is applied again whenever the theme flips.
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
     * Limits checkout to a single UPI block and hides the default payment blocks.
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
        // Set before opening so the result callbacks can tell which subscription they belong to.
        checkoutSubscription = subscriptionId
        Checkout().apply {
            setKeyID(key)
            open(this@MainActivity, options)
        }
    }

    override fun onPaymentSuccess(paymentId: String?, data: PaymentData?) {
        val subscription = checkoutSubscription
        val signature = data?.signature
        // Cleared before the checks so a later callback can never reuse this id.
        checkoutSubscription = null
        // A lost subscription id, a missing payment id or a blank signature cannot be verified, so
        // it is reported as an error.
        if (subscription == null || paymentId == null || signature.isNullOrBlank()) {
            model.reportCheckoutError()
            return
        }
        model.verifyCheckout(subscription, paymentId, signature)
    }

    override fun onPaymentError(code: Int, response: String?, data: PaymentData?) {
        checkoutSubscription = null
        model.reportCheckoutError()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent.
        setIntent(intent)
        openNotification(intent)
    }

    private fun openNotification(intent: Intent) {
        BotNotifications.target(intent)?.let { (bot, message) ->
            model.openNotification(bot, message)
        }
    }

    private fun askNotificationPermission() {
        // Before API 33 posting notifications needs no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val preferences = getPreferences(MODE_PRIVATE)
        if (preferences.getBoolean("askedForReplyNotifications", false)) return
        // Marked before launching, so the prompt appears at most once even if dismissed. The empty
        // result callback ignores the answer.
        preferences.edit().putBoolean("askedForReplyNotifications", true).apply()
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onStart() {
        super.onStart()
        model.verification.resume(this)
        model.foreground = true
    }

    override fun onStop() {
        // Leaves the foreground state before the stop completes.
        model.foreground = false
        super.onStop()
    }
}
