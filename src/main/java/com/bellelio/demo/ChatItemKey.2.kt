package com.bellelio.demo

/**
 * Looks the item up at call time; an index outside items throws IndexOutOfBoundsException.
 */
private fun <T : Any> chatItemKey(items: List<T>, key: (T) -> Any?): (Int) -> Any? =
    { index -> key(items[index]) }
