package com.example.avrkrdial.ui

/** A header row: name, value and a secret flag. */
internal data class Header(val name: String = "", val value: String = "", val secret: Boolean = false)
