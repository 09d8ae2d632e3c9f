/*
 * Looks up the item at an index and returns its computed key.
 */
package com.bellelio.demo

private class ItemKeyAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
