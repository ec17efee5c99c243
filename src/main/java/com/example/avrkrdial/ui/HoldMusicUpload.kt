package com.example.avrkrdial.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.avrkrdial.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets uploading before any work and clears it at the end; runCatching turns failures into a
 * toast, so the flag is reset on both outcomes.
 */
private suspend fun uploadHoldMusic(
    uploading: MutableState<Boolean>, context: Context, uri: Uri,
    token: String, reload: MutableIntState
) {
    uploading.value = true
    runCatching {
        var name = "Hold music"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { name = it.substringBeforeLast('.') } }
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Cannot read file")
        }
        // Checked only after the whole file is in memory; the limit is 15,728,640 bytes.
        require(bytes.size <= 15 * 1024 * 1024) { "File too large (max 15 MB)" }
        Api.upload(token, "/company/moh?name=${Uri.encode(name)}", bytes)
    }.onSuccess {
        Toast.makeText(context, "Hold music added", Toast.LENGTH_SHORT).show()
        // Bumping the counter tells observers to reload.
        reload.intValue = reload.intValue + 1
    }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    uploading.value = false
}
