/*
 * Yields a group's "name" string; org.json throws when that key is missing.
 */
package com.example.avrkrdial.ui

import org.json.JSONObject

val GroupNameSelector: (JSONObject) -> CharSequence = { it.getString("name") }
