/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package com.example.avrkrdial.ui

private class AssignUserKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
