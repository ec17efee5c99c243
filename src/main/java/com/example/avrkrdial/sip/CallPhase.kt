/*
 * Lists the stages a call moves through, from dialing to ended.
 */
package com.example.avrkrdial.sip

enum class CallPhase { CALLING, RINGING, INCOMING, ACTIVE, ENDED }
