/*
 * Returns a null key for any item, including null itself.
 */
package com.bellelio.demo

private object NoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
