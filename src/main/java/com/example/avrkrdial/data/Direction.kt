/*
 * The kind of call each CallRecord holds: OUT, IN or MISSED.
 */
package com.example.avrkrdial.data

enum class Direction { OUT, IN, MISSED }
