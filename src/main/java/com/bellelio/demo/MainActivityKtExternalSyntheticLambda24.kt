package com.bellelio.demo

import androidx.compose.runtime.MutableState

/**
 * Arguments go to goBack by position, so reordering these states changes which slot receives
 * each one.
 */
public class MainActivityKtExternalSyntheticLambda24(
    public val state0: MutableState<Boolean>,
    public val state1: MutableState<Boolean>,
    public val state2: MutableState<String?>,
    public val state3: MutableState<String?>,
    public val state4: MutableState<String?>,
    public val state5: MutableState<Tab>,
) : () -> Any? {
    // Forwards to the lambda body in MainActivity with the captured states.
    override fun invoke(): Any? {
        return goBack(state0, state1, state2, state3, state4, state5)
    }
}
