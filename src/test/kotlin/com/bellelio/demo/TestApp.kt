package com.bellelio.demo

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.robolectric.shadows.ShadowLog

// The backend stand-in, started once per test JVM on a free loopback port. Robolectric may load this
// object again in another sandbox: the system property then says the server already runs.
object TestServer {
    // Host setup for native graphics: the first native use of an NIO buffer must happen on the main
    // thread, where this runs before the activity starts. Made first on a worker thread (a decode on
    // Dispatchers.IO), it aborts the JVM ("JniConstants: Class not found: java/nio/DoubleBuffer").
    init {
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.IntBuffer.allocate(1))
    }

    val url: String by lazy {
        System.getProperty("bot.api.url") ?: backend.start().also { System.setProperty("bot.api.url", it) }
    }

    // Each test starts signed out: the sign-in stand-in keeps its user in process memory across tests.
    // The view-model factory also keeps the first test's Application (robolectric#6251): it is dropped,
    // so DemoModel gets this test's.
    fun fresh(): String {
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return url
    }
}

private var lastNumber = 9_100_000_000L + (System.nanoTime() / 1000 % 800_000_000L)

// A number no other test has used in this JVM, so every test starts from a new account.
fun freshNumber(): String = (++lastNumber).toString()

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}

// The code the sign-in stand-in wrote to the log for this number.
fun smsCode(number: String): String =
    ShadowLog.getLogs().last { it.msg.contains("+91$number") }.msg.takeLast(6)

fun AndroidComposeTestRule<*, *>.requestCode(number: String) {
    onNodeWithText("Mobile number").performTextInput(number)
    onNodeWithText("Send SMS code").performClick()
    waitForText("Verification code")
}

// Signs a new number in through the sign-in screen, as a user does.
fun AndroidComposeTestRule<*, *>.signIn(number: String = freshNumber()): String {
    requestCode(number)
    onNodeWithText("Verification code").performTextInput(smsCode(number))
    onNodeWithText("Verify and continue").performClick()
    return number
}

fun SemanticsNodeInteractionsProvider.clickText(text: String, substring: Boolean = false) {
    // A lazy list composes only the rows near the screen, so one further down is scrolled into it.
    if (onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()) {
        runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = substring)) }
    }
    // Scrolls first where the node sits in a scrolling list; a fixed node is clicked where it is.
    onNodeWithText(text, substring = substring).apply { runCatching { performScrollTo() } }.performClick()
}

// Passes both onboarding steps as a user does: adult check, age range, gender, both policies read and
// accepted.
fun AndroidComposeTestRule<*, *>.onboard() {
    waitForText("A little about you")
    clickText("I confirm that I am 18 years of age or older.")
    waitForText("25-34")
    onNodeWithText("25-34").performClick()
    clickText("Woman")
    clickText("Continue to policies")
    for (policy in listOf("Privacy Policy", "Terms & Conditions")) {
        clickText("Read $policy")
        waitForText("I have read this policy")
        clickText("I have read this policy")
    }
    clickText("I have read and accept the Terms & Conditions.")
    clickText("I have read the Privacy Policy", substring = true)
    clickText("Agree & finish setup")
}

fun AndroidComposeTestRule<*, *>.signInAndOnboard(number: String = freshNumber()): String {
    signIn(number)
    onboard()
    waitForText("Companions")
    return number
}

// Prints the texts and descriptions on screen, in tree order (the start command's output).
fun AndroidComposeTestRule<*, *>.printScreen() {
    fun show(node: SemanticsNode, depth: Int) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.filter { it.isNotBlank() }.forEach { println("  ".repeat(depth) + it) }
        node.children.forEach { show(it, depth + 1) }
    }
    onAllNodes(isRoot()).fetchSemanticsNodes().forEach { show(it, 0) }
}

// Test code alone makes the billing stand-in pay: the answer is signed the way the backend stand-in checks.
fun payAtCheckout() {
    com.razorpay.Checkout.testAnswer = { activity, options ->
        val payment = "pay_" + java.util.UUID.randomUUID()
        val signature = backend.checkoutSignature(payment, options.getString("subscription_id"))
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            (activity as com.razorpay.PaymentResultWithDataListener)
                .onPaymentSuccess(payment, com.razorpay.PaymentData(signature))
        }
    }
}

// Signs a new number in, onboards and buys the trial through the wallet sheet that opens at zero coins.
fun AndroidComposeTestRule<*, *>.signInWithCoins(number: String = freshNumber()): String {
    signInAndOnboard(number)
    payAtCheckout()
    try {
        waitForText("Start trial for", substring = true)
        clickText("Start trial for", substring = true)
        waitForText("Payment confirmed.", timeoutMillis = 15_000)
    } finally {
        com.razorpay.Checkout.testAnswer = null
    }
    return number
}

// A new account meets the wallet at zero coins; the user closes it by the scrim's action (a tap at its
// centre would land on the sheet).
// After a payment it waits for the balance that the catalog reload brings.
fun AndroidComposeTestRule<*, *>.closeWallet(balance: String = "Balance · 0 coins") {
    waitForText(balance)
    onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
    waitUntil { onAllNodes(hasText(balance)).fetchSemanticsNodes().isEmpty() }
}

fun AndroidComposeTestRule<*, *>.openChatWithCoins(card: String) {
    signInWithCoins()
    closeWallet("Balance · 300 coins")
    openChat(card)
}

// The main looper and Compose keep their own clocks, which stand still while the screen is idle:
// waiting moves both on, so the app's timers (the typing delay, the reply watch) run.
fun AndroidComposeTestRule<*, *>.waitRunning(condition: () -> Boolean) = waitUntil(20_000) {
    mainClock.advanceTimeBy(50)
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    condition()
}

// The same account on another device: a request straight to the server.
fun elsewhere(path: String, body: org.json.JSONObject? = null) = kotlinx.coroutines.runBlocking {
    BotApi.request(com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!, path, body)
}

// A friend's card opens that companion's chat.
fun AndroidComposeTestRule<*, *>.openChat(card: String) {
    clickText(card)
    waitUntil(10_000) { onAllNodesWithContentDescription("Chat options").fetchSemanticsNodes().isNotEmpty() }
}

// Answers the document picker that the last click opened with a new PNG file, as a user picks one.
fun AndroidComposeTestRule<*, *>.pickImage(): java.io.File {
    val png = java.io.File.createTempFile("picked", ".png")
    javax.imageio.ImageIO.write(java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png)
    runOnIdle {
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        val picker = shadow.nextStartedActivityForResult
        shadow.receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(png)))
    }
    return png
}

fun AndroidComposeTestRule<*, *>.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
}
