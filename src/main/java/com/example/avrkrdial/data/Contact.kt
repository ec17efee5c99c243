/*
 * An immutable contact with a name, an extension and an online flag that defaults to false.
 */
package com.example.avrkrdial.data

data class Contact(val name: String, val extension: String, val online: Boolean = false)
