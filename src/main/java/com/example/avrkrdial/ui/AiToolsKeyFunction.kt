/*
 * Turns a per-item key lambda into an index-based one over items.
 */
package com.example.avrkrdial.ui

/** LazyColumn `key = { index -> key(items[index]) }`. */
internal class AiToolsKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
