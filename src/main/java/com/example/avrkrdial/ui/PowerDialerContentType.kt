package com.example.avrkrdial.ui

import org.json.JSONObject

/**
 * Maps an index to its item's content type; null means untyped.
 */
private class PowerDialerContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
