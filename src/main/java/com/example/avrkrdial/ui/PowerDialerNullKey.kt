package com.example.avrkrdial.ui

/** Default item key: every item gets none. */
private data object PowerDialerNullKey : (Any) -> Any? {
    /**
     * A null key leaves each item keyed by its position.
     */
    override fun invoke(item: Any): Any? = null
}
