/*
 * Turns a per-item content-type lambda into an index-based one by looking up the item in items.
 */
package com.example.avrkrdial.ui

/** LazyColumn `contentType = { index -> contentType(items[index]) }`. */
internal class AiToolsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
