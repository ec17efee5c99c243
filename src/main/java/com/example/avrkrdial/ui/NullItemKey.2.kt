package com.example.avrkrdial.ui

/**
 * Ignores its argument and returns null as the key for every item.
 */
@Suppress("UNUSED_PARAMETER")
val NullItemKey: (Any?) -> Nothing? = { null }
