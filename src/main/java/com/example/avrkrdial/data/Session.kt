/*
 * Pairs the API token with the user's Profile, which Store persists.
 */
package com.example.avrkrdial.data

data class Session(val token: String, val profile: Profile)
