/*
 * Turns each Firebase push into a start of SipService as a foreground service. When Firebase
 * issues a new token, the token is uploaded for the saved session.
 */
package com.example.avrkrdial.sip

import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.avrkrdial.data.Push
import com.example.avrkrdial.data.Store
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        // A type of "alert" picks the alert action. Any other type, or a missing one, wakes the
        // service. A missing title or text is sent as an empty string.
        val serviceIntent = Intent(this, SipService::class.java)
            .setAction(if (d["type"] != "alert") SipService.ACTION_WAKE else SipService.ACTION_ALERT)
            .putExtra("title", d["title"] ?: "")
            .putExtra("text", d["text"] ?: "")
        // Starting the service may be refused; failures are ignored
        runCatching { ContextCompat.startForegroundService(this, serviceIntent) }
    }

    override fun onNewToken(token: String) {
        Store.init(this)
        // With no saved session nothing is uploaded. Otherwise the session token is passed first
        // and the new push token second.
        Store.session?.let { Push.upload(it.token, token) }
    }
}
