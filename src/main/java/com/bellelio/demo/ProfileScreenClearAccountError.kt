package com.bellelio.demo

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Acts as the bound reference model::clearAccountError and takes no arguments.
 */
private class ProfileScreenClearAccountError(
    private val model: DemoModel,
) : FunctionReferenceImpl(0, model, DemoModel::class.java, "clearAccountError", "clearAccountError()V", 0), Function0<Any?> { override fun invoke() { model.clearAccountError() } }
