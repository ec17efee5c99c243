/*
 * A function object that returns null for any argument.
 */
package com.example.avrkrdial.ui

object DefaultContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
