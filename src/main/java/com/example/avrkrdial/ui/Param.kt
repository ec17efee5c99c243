/*
 * Immutable parameter record; every field has a default, so callers can name any subset.
 */
package com.example.avrkrdial.ui

data class Param(
    val key: String = "",
    val type: String = "string",
    val where: String = "body",
    val description: String = "",
    val required: Boolean = false,
    val fixed: String = "",
)
