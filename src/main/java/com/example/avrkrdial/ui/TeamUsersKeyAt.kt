package com.example.avrkrdial.ui

// Maps a list index to the key of the item at that index.
class TeamUsersKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must lie within items, and key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
