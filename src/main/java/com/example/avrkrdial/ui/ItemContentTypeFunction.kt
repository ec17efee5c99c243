package com.example.avrkrdial.ui

/**
 * Looks up the item at index and applies contentType; index must be within items.
 */
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
