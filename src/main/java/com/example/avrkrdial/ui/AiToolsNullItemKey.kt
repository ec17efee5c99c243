package com.example.avrkrdial.ui

// Default per-item lambda for the tool list: yields null for every item.
internal object AiToolsNullItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item means no per-item value is supplied.
     */
    override fun invoke(it: Any?): Nothing? = null
}
