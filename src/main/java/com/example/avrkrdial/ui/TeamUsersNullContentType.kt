package com.example.avrkrdial.ui

// Yields null for every item of the users list.
object TeamUsersNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, returning the same null for any item.
     */
    override fun invoke(item: Any?): Any? = null
}
