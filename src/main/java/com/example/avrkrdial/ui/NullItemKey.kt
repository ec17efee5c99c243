package com.example.avrkrdial.ui

/** Default per-item lookup: always null. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Holds no state, so one shared instance serves every caller.
     * Ignores its argument, whatever the item (null included), and returns null as its key.
     */
    override fun invoke(item: Any?): Nothing? =
        null
}
