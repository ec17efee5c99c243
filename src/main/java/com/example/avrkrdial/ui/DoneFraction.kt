/*
 * Divides a JSON object's done count by total; missing done reads as zero.
 */
package com.example.avrkrdial.ui

import org.json.JSONObject

class DoneFraction(private val c: JSONObject, private val total: Int) : () -> Float {
    override fun invoke(): Float = c.optInt("done").toFloat() / total
}
