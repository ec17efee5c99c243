package com.example.avrkrdial.ui

import org.json.JSONArray
import org.json.JSONObject

// Turns a JSON array into a list of its JSON objects.
private fun JSONArray.objs(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }
