/*
 * Saves the chosen age range and gender through the model, confirming the age and recording the
 * terms and privacy versions from the given policies. It reports the result through Compose state
 * holders supplied by the caller.
 */
package com.bellelio.demo

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun DemoModel.submitOnboarding(
    policies: AccountPolicies,
    ageRangeState: MutableState<String?>,
    genderState: MutableState<ProfileGender?>,
    failureState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        // If no age range or gender was chosen, checkNotNull throws, and the generic catch shows
        // the fallback message.
        val selectedAge = checkNotNull(ageRangeState.value)
        val selectedGender = checkNotNull(genderState.value)
        completeOnboarding(
            ageRange = selectedAge,
            ageConfirmed = true,
            gender = selectedGender.apiValue,
            termsVersion = policies.terms.version,
            privacyVersion = policies.privacy.version,
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw error
    } catch (error: Exception) {
        // API errors show their own message; anything else gets the generic text.
        failureState.value = (error as? BotApiError)?.message ?: "Couldn’t save your choices. Please retry."
        // A 409 conflict asks the model to retry onboarding.
        if (error is BotApiError && error.status == 409) {
            retryOnboarding()
        }
    } finally {
        // Runs on success, failure and cancellation, so the saving flag never stays set.
        savingState.value = false
    }
}
