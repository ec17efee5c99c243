package com.example.avrkrdial

import android.app.Application
import com.example.avrkrdial.data.Push
import com.example.avrkrdial.data.Store

class AvrkrApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Store must be initialised before Store.session is read on the next line.
        Store.init(this)
        // Set up push with the stored profile's Firebase config, if any
        Push.ensureApp(this, Store.session?.profile?.firebase)
    }
}
