package com.bellelio.demo

// ── Data ────────────────────────────────────────────────────────────────────

enum class MembershipTier { Free, Trial, Premium }
