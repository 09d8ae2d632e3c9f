/*
 * Bundles onboarding completion, an optional age range and account policies.
 */
package com.bellelio.demo

data class OnboardingSnapshot(val complete: Boolean, val ageRange: String?, val policies: AccountPolicies)
