package com.example.avrkrdial.ui

/**
 * Turns a per-item key into a per-index one; index must lie within items.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
