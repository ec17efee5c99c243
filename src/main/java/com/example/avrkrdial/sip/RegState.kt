/*
 * Lists the stages of registration, from offline to registered or failed.
 */
package com.example.avrkrdial.sip

enum class RegState { OFFLINE, CONNECTING, REGISTERED, FAILED }
