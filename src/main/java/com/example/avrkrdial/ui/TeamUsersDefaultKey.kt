package com.example.avrkrdial.ui

// Yields null for every item of the users list.
object TeamUsersDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, returning the same null for any item.
     */
    override fun invoke(p1: Any?): Any? = null
}
