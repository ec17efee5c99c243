package com.example.avrkrdial.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the raw bytes of the picked file. */
suspend fun readHoldMusicBytes(ctx: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // Throws if the resolver returns no stream; the whole file is held in memory.
    ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}
