package com.example.avrkrdial.ui

/**
 * Turns a per-item key into a per-index one; index must lie within items.
 * Maps a list index to the key of the item at that index. K is whatever key returns: a lazy
 * list's key must not be null, but a nullable key is passed through unchanged.
 */
class ItemKeyAt<T, K>(
    private val key: (T) -> K,
    private val items: List<T>,
) : (Int) -> K {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): K =
        key(items[index])
}
