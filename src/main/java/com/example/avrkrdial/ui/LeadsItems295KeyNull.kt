package com.example.avrkrdial.ui

/**
 * Maps every item to null and ignores its input.
 */
private object LeadsItems295KeyNull : (Any?) -> Nothing? { override fun invoke(it: Any?) = null as Nothing? }
