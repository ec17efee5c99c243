package com.example.avrkrdial.ui

// Maps a list index to the content type of the item at that index.
class TeamUsersContentTypeAt(
    private val type: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items, else the list lookup throws.
     */
    override fun invoke(index: Int): Any? = type(items[index])
}
