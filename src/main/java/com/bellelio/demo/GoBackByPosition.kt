package com.bellelio.demo

import androidx.compose.runtime.MutableState

/**
 * Arguments go to goBack by position, so reordering these states changes which slot receives
 * each one.
 */
public class GoBackByPosition(
    public val viewingSavedMemory: MutableState<Boolean>,
    public val viewingBotProfile: MutableState<Boolean>,
    public val chatId: MutableState<String?>,
    public val expertId: MutableState<String?>,
    public val gameId: MutableState<String?>,
    public val tab: MutableState<Tab>,
) : () -> Any? {
    // Forwards to the lambda body in MainActivity with the captured states.
    override fun invoke(): Any? {
        return goBack(viewingSavedMemory, viewingBotProfile, chatId, expertId, gameId, tab)
    }
}
