package com.bellelio.demo

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Acts as the bound reference model::setDarkModeEnabled and passes the toggled Boolean through.
 */
private class ProfileScreenDarkModeToggle(
    private val model: DemoModel,
) : FunctionReferenceImpl(1, model, DemoModel::class.java, "setDarkModeEnabled", "setDarkModeEnabled(Z)V", 0), Function1<Boolean, Any?> { override fun invoke(value: Boolean) { model.setDarkModeEnabled(value) } }
