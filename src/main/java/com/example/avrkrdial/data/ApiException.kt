/*
 * An exception that carries an integer status beside its message.
 */
package com.example.avrkrdial.data

class ApiException(val status: Int, message: String) : Exception(message)
