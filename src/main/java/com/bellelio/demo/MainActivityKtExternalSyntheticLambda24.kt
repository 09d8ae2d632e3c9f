package com.bellelio.demo

import androidx.compose.runtime.MutableState

/**
 * Arguments go to r8Lambda by position, so reordering these states changes which slot receives
 * each one.
 */
public class MainActivityKtExternalSyntheticLambda24(
    public val state0: MutableState<*>,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val state3: MutableState<*>,
    public val state4: MutableState<*>,
    public val state5: MutableState<*>,
) : () -> Any? {
    // Forwards to the lambda body in MainActivity with the captured states.
    override fun invoke(): Any? {
        return r8Lambda(state0, state1, state2, state3, state4, state5)
    }
}
