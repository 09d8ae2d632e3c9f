/*
 * Turns an index into the key of the item stored there.
 */
package com.bellelio.demo

private class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
