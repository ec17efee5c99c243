package com.example.avrkrdial.ui

import org.json.JSONObject

/**
 * Maps an index to its item's key; index must lie within items.
 */
private class PowerDialerItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
