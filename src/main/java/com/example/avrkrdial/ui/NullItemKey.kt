package com.example.avrkrdial.ui

/** Default per-item lookup: always null. */
object NullItemKey : (Any) -> Any? {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    override fun invoke(item: Any): Any? =
        null
}
