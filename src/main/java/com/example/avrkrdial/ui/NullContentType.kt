package com.example.avrkrdial.ui

/** Default per-item lookup: always null. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Holds no state, so one shared instance serves every caller.
     * Ignores its argument, whatever the item (null included), and returns null as its content type.
     */
    override fun invoke(item: Any?): Nothing? =
        null
}
