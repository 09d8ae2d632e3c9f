/*
 * Parses account-policy and onboarding JSON into model objects, shows a standalone policy viewer
 * that fetches policies over HTTP, and runs a two-step onboarding form. OnboardingScreen reads the
 * snapshot held by DemoModel. Step 0 collects an adult confirmation, an age range from the
 * snapshot's list and a gender. Step 1 requires each policy to be opened in LegalDocumentScreen
 * and confirmed at its end before its acceptance box is enabled. Finishing sends the accepted
 * policy versions to model.completeOnboarding. Saveable form state is keyed by phone number and
 * the policy versions, so a different account or a changed policy starts the form over.
 */
package com.bellelio.demo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.selection.toggleable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * Expects an "ageRanges" string array and a "documents" object holding "terms" and "privacy". The
 * org.json getters throw JSONException on any missing key or wrong type, so a partial payload
 * fails the whole parse instead of yielding empty fields.
 */
fun JSONObject.accountPolicies(): AccountPolicies {
    // Looks up documents[key] and maps its title, version and section list into a LegalDocument.
    // It is called once per policy key.
    fun document(key: String) = getJSONObject("documents").getJSONObject(key).let { body ->
        LegalDocument(
            title = body.getString("title"),
            version = body.getString("version"),
            sections = body.getJSONArray("sections").objects().map {
                // Every section needs both a heading and a body string, or the parse throws.
                LegalSection(it.getString("heading"), it.getString("body"))
            }
        )
    }
    // Age ranges are read by index, so their array order is the order later shown in the dropdown.
    return AccountPolicies(
        ageRanges = getJSONArray("ageRanges").let { array -> List(array.length()) { array.getString(it) } },
        terms = document("terms"),
        privacy = document("privacy")
    )
}

/**
 * isNull is true both for an absent key and for JSON null, so either case gives a null ageRange.
 * The policies come from the nested "policy" object, while "complete" is required at the top
 * level.
 */
fun JSONObject.onboardingSnapshot(): OnboardingSnapshot =
    OnboardingSnapshot(
        complete = getBoolean("complete"),
        ageRange = if (isNull("ageRange")) null else optString("ageRange"),
        policies = getJSONObject("policy").accountPolicies()
    )

/**
 * Performs a blocking HttpURLConnection request on the IO dispatcher and parses the body with
 * accountPolicies. Any network, status or JSON failure surfaces as an exception to the caller.
 */
private suspend fun publicAccountPolicies(): AccountPolicies =
    withContext(Dispatchers.IO) {
        val base = BuildConfig.BOT_API_URL
        if (base.isBlank()) throw IOException("The service address is missing from this build.")
        val url = URI.create("$base/api/policies").toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            // With redirects off, any 3xx answer counts as a non-200 status and is reported as
            // unavailable.
            connection.instanceFollowRedirects = false
            // Allows 8 seconds to connect and 12 seconds between reads before an exception ends
            // the request.
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            // Reading responseCode sends the request; any status other than 200 throws instead of
            // parsing an error body.
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("Policies are temporarily unavailable. Please retry.")
            // Reads the whole body into one string. `use` closes the reader even when reading
            // fails.
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                .accountPolicies()
        } finally {
            // Runs after success or any thrown exception, so the connection is released on parse
            // errors and timeouts too.
            connection.disconnect()
        }
    }

/**
 * Any policy value other than "terms" shows the privacy document. The screen fetches fresh on each
 * entry: a spinner first, then an error with Retry, then LegalDocumentScreen with no onRead, so
 * the footer button only goes back.
 */
@Composable
fun PolicyScreen(policy: String, onBack: () -> Unit) {
    // Counter used as the effect key. Each increment cancels any running load and starts a new
    // one.
    var reload by remember { mutableIntStateOf(0) }
    var document by remember { mutableStateOf<AccountPolicies?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload) {
        // Clearing the previous error brings the spinner back for the duration of a retry.
        problem = null
        try {
            document = publicAccountPolicies()
        } catch (error: CancellationException) {
            // Rethrown so that cancellation, from leaving the screen or a new reload, is not shown
            // as a load error.
            throw error
        } catch (_: Exception) {
            // Network, status and JSON failures all collapse into this one message.
            problem = "Couldn’t load the complete policy. Check your connection and retry."
        }
    }

    // A non-null document replaces the loading column completely. Retry is reachable only from the
    // error view.
    document?.let { loaded ->
        LegalDocumentScreen(
            document = if (policy == "terms") loaded.terms else loaded.privacy,
            onBack = onBack
        )
    } ?: Column(
        Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The title is chosen from the key before anything has loaded, so it shows during loading
        // and errors.
        ScreenBar(if (policy == "terms") "Terms & Conditions" else "Privacy Policy", onBack)
        // The spinner and the error message are mutually exclusive: the spinner shows only while
        // problem is null.
        if (problem == null) CircularProgressIndicator(color = Peach)
        problem?.let {
            Text(it, color = Muted)
            Button(onClick = { reload++ }) { Text("Retry") }
        }
    }
}

/**
 * Works in two modes. With onRead null it is read-only and the footer button goes back. With
 * onRead set, the confirm button sits at the end of the scrolling column, so the reader must
 * scroll past every section to reach it. Leaving through back or the bar never calls onRead.
 */
@Composable
private fun LegalDocumentScreen(
    document: LegalDocument,
    onBack: () -> Unit,
    onRead: (() -> Unit)? = null
) {
    // Routes the system back gesture to onBack while the document is shown, so back dismisses the
    // document without marking it read.
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .background(Night)
    ) {
        // The top bar always goes back without confirming, whichever mode is active.
        ScreenBar(document.title, onBack)
        // Only this column scrolls. The weight keeps the bar fixed and gives the column the
        // remaining height.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                if (onRead == null) "The current FeloChat policy." else "Read the complete policy, then confirm at the end.",
                color = Muted
            )
            // Sections render in list order, heading first, then body.
            document.sections.forEach { section ->
                Text(section.heading, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(section.body, color = Ink, lineHeight = 25.sp, fontSize = 16.sp)
            }
            // Shows at most the first 12 characters of the version: a 40-character value shows
            // only its first 12, and a shorter one shows whole.
            Text("Policy reference · ${document.version.take(12)}", color = Muted, fontSize = 12.sp)
            // In read-only mode the footer button falls back to onBack, matching its "Back" label.
            Button(onClick = onRead ?: onBack, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                Text(if (onRead == null) "Back" else "I have read this policy")
            }
        }
    }
}

/**
 * The whole row is the toggle target. A tap anywhere flips the value through onChange, and
 * accessibility services see one checkbox. When disabled, the row ignores taps and the label is
 * drawn muted.
 */
@Composable
internal fun ConsentCheck(
    checked: Boolean,
    enabled: Boolean = true,
    label: String,
    onChange: (Boolean) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A null handler keeps the Checkbox from taking clicks itself, so a tap on the box is
        // handled once by the row.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(
            label,
            Modifier.weight(1f).padding(top = 10.dp),
            color = if (enabled) Ink else Muted,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )
    }
}

/**
 * Returns early to show a policy document full screen while readingPolicy is set. Otherwise it
 * shows the header plus either the form or, before a snapshot exists, a loading and error panel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnboardingScreen(model: DemoModel) {
    val snapshot = model.onboarding
    // Concatenates both versions: terms "t2" with privacy "p5" gives "t2p5". The key is empty
    // until the snapshot loads. When the snapshot arrives the key changes, so the keyed values
    // below reinitialise, and ageRange is then seeded from the snapshot.
    val resetKey = snapshot?.policies?.let { it.terms.version + it.privacy.version }.orEmpty()
    var step by rememberSaveable(model.phoneNumber, resetKey) { mutableIntStateOf(0) }
    var ageRange by rememberSaveable(model.phoneNumber, resetKey) { mutableStateOf(snapshot?.ageRange) }
    // Keyed only by phone number, so a chosen gender survives a policy version change. Its initial
    // value comes from the profile.
    var gender by rememberSaveable(model.phoneNumber) { mutableStateOf(model.profileGender) }
    var adult by rememberSaveable(model.phoneNumber, resetKey) { mutableStateOf(false) }
    var termsReviewed by rememberSaveable(model.phoneNumber, resetKey) { mutableStateOf(false) }
    var privacyReviewed by rememberSaveable(model.phoneNumber, resetKey) { mutableStateOf(false) }
    var termsAccepted by rememberSaveable(model.phoneNumber, resetKey) { mutableStateOf(false) }
    var privacyAccepted by rememberSaveable(model.phoneNumber, resetKey) { mutableStateOf(false) }
    // Not keyed, but saveable, so an open document stays open across configuration changes.
    var readingPolicy by rememberSaveable { mutableStateOf<String?>(null) }
    // Saving, failure and menu state use plain remember and reset to their defaults on
    // configuration change.
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var ageExpanded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Back first closes an open document, then moves from step 1 to step 0. At step 0, or while
    // saving, the handler still consumes back and does nothing.
    BackHandler {
        when {
            readingPolicy != null -> readingPolicy = null
            step > 0 && !saving -> step--
        }
    }

    // If readingPolicy is set while the snapshot is null, this block is skipped and the regular
    // screen shows.
    readingPolicy?.let { key ->
        snapshot?.policies?.let { loaded ->
            val document = if (key == "terms") loaded.terms else loaded.privacy
            LegalDocumentScreen(
                document = document,
                onBack = { readingPolicy = null },
                onRead = {
                    if (key == "terms") termsReviewed = true else privacyReviewed = true
                    readingPolicy = null
                }
            )
            // Returns before the form is composed, so only the document is on screen.
            return
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Night)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("FeloChat", color = Peach, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Disabled while saving so the account cannot change during an in-flight save.
            TextButton(onClick = model::signOut, enabled = !saving) { Text("Sign out") }
        }

        // A null snapshot falls through to the centred loading and error panel at the end.
        snapshot?.let { loadedSnapshot ->
            val policies = loadedSnapshot.policies
            LinearProgressIndicator(
                progress = { if (step == 0) 0.5f else 1f },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                color = Peach
            )
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("STEP ${step + 1} OF 2", color = Lilac, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (step == 0) "A little about you" else "Your choice. Your consent.",
                    color = Ink,
                    fontSize = 32.sp,
                    lineHeight = 37.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (step == 0) {
                        "FeloChat is for adults aged 18 and over. Confirm your age before we set up your experience."
                    } else {
                        "Read both policies in full. We’ll remember the versions you accept, so normal sign-ins won’t ask again."
                    },
                    color = Muted
                )

                if (step == 0) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = PanelHigh
                    ) {
                        Column(
                            Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            ConsentCheck(
                                checked = adult,
                                label = "I confirm that I am 18 years of age or older."
                            ) { confirmed ->
                                adult = confirmed
                                // Confirming adulthood opens the age menu at once. Unchecking
                                // keeps the chosen range but disables the field and makes the form
                                // not ready.
                                if (confirmed) ageExpanded = true
                            }

                            ExposedDropdownMenuBox(
                                expanded = ageExpanded,
                                onExpandedChange = { expanded -> ageExpanded = adult && expanded }
                            ) {
                                TextField(
                                    value = ageRange ?: "",
                                    onValueChange = {},
                                    readOnly = true,
                                    enabled = adult,
                                    label = { Text("Age range") },
                                    placeholder = {
                                        Text(
                                            if (adult) "Choose your range" else "Confirm adult status first",
                                            color = Muted
                                        )
                                    },
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(ageExpanded) },
                                    colors = ExposedDropdownMenuDefaults.textFieldColors(),
                                    modifier = Modifier
                                        .menuAnchor()
                                        .fillMaxWidth()
                                )
                                // One item per range from the loaded policies, in payload order. A
                                // selection stores the range and closes the menu.
                                ExposedDropdownMenu(expanded = ageExpanded, onDismissRequest = { ageExpanded = false }) {
                                    policies.ageRanges.forEach { range ->
                                        DropdownMenuItem(
                                            text = { Text(range) },
                                            onClick = {
                                                ageRange = range
                                                ageExpanded = false
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Text("Gender", color = Ink, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Used for the companion experience. You can change it later in Profile.",
                        color = Muted,
                        fontSize = 13.sp
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip per ProfileGender entry. Tapping the selected chip keeps it
                        // selected, so gender cannot be cleared once chosen.
                        ProfileGender.entries.forEach { option ->
                            FilterChip(
                                selected = gender == option,
                                onClick = { gender = option },
                                label = { Text(option.label) }
                            )
                        }
                    }
                    Text(
                        "We collect an age range rather than your date of birth. This is a self-declaration, not identity-based age verification.",
                        color = Muted,
                        fontSize = 12.sp
                    )
                } else {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = PanelHigh
                    ) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Text(
                                "Read both legal documents and confirm each explicit acceptance. You may withdraw acceptance by contacting FeloChat or deleting your account and data.",
                                color = Ink,
                                lineHeight = 23.sp
                            )
                            Text(
                                "Personal, sensitive and health-related chat may be processed by service providers. Do not share anything you do not want processed.",
                                color = Muted,
                                lineHeight = 20.sp,
                                fontSize = 13.sp
                            )
                        }
                    }
                    OutlinedButton(
                        onClick = { readingPolicy = "privacy" },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label switches to "Reread" once the document has been confirmed, and
                        // stays that way.
                        Text(if (privacyReviewed) "Reread Privacy Policy" else "Read Privacy Policy")
                    }
                    OutlinedButton(
                        onClick = { readingPolicy = "terms" },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (termsReviewed) "Reread Terms & Conditions" else "Read Terms & Conditions")
                    }
                    ConsentCheck(
                        checked = termsAccepted,
                        enabled = termsReviewed && !saving,
                        label = "I have read and accept the Terms & Conditions."
                    ) { termsAccepted = it }
                    ConsentCheck(
                        checked = privacyAccepted,
                        enabled = privacyReviewed && !saving,
                        label = "I have read the Privacy Policy and consent to the processing needed to provide FeloChat, including sharing relevant context with AI service providers."
                    ) { privacyAccepted = it }
                    Text(
                        "If you do not agree, sign out. Your FeloChat setup will remain incomplete and app features will stay unavailable.",
                        color = Muted,
                        fontSize = 13.sp
                    )
                }

                // Shown on either step after a failed save, and cleared at the start of the next
                // attempt.
                failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }

            // The age range must be one of the current policy's ranges. A saved range missing from
            // a new list blocks progress until the user chooses again.
            val ready = adult && ageRange in policies.ageRanges && gender != null
            // Step 0 needs only ready. Step 1 also needs both documents confirmed and both boxes
            // ticked: with everything else done, an unticked privacy box keeps the button
            // disabled.
            PrimaryButton(
                label = when {
                    saving -> "Saving your choices…"
                    step == 0 -> "Continue to policies"
                    else -> "Agree & finish setup"
                },
                enabled = !saving && ready && (step == 0 ||
                    (termsReviewed && privacyReviewed && termsAccepted && privacyAccepted)),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                onClick = {
                    if (step == 0) {
                        // Advancing to step 1 only changes local state; nothing is sent yet.
                        step = 1
                    } else {
                        // Setting saving before the launch disables the button, back navigation
                        // and sign-out, so repeated taps cannot start a second save.
                        saving = true
                        failure = null
                        scope.launch {
                            try {
                                // ready guarantees that ageRange and gender are non-null here. The
                                // versions sent are those of the documents just shown. On success
                                // saving is not reset in this screen.
                                model.completeOnboarding(
                                    ageRange = ageRange.orEmpty(),
                                    ageConfirmed = true,
                                    gender = gender?.apiValue.orEmpty(),
                                    termsVersion = policies.terms.version,
                                    privacyVersion = policies.privacy.version
                                )
                            } catch (error: CancellationException) {
                                // Rethrown so that scope cancellation, such as the screen leaving
                                // composition, is not reported as a failed save.
                                throw error
                            } catch (_: Exception) {
                                // Any other failure shows a message and unlocks the form for
                                // another attempt.
                                failure = "Couldn’t save setup. Check your connection and try again."
                                saving = false
                            }
                        }
                    }
                }
            )
        } ?: Column(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Before your first conversation",
                color = Ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(18.dp))
            // Shows the spinner while the model has no onboarding error. Otherwise it shows the
            // error with a retry button that stays disabled while model.onboardingChecking is
            // true.
            if (model.onboardingError == null) CircularProgressIndicator(color = Peach)
            model.onboardingError?.let {
                Text(it, color = Muted)
                Button(
                    onClick = model::retryOnboarding,
                    enabled = !model.onboardingChecking
                ) { Text("Try again") }
            }
        }
    }
}
