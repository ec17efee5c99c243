/*
 * Lists the company's hold music files from /company/moh and lets the user add one through the
 * system file picker or delete one per row. A counter, reload, is passed to rememberCompanyList;
 * it is increased after a successful upload and also handed to deleteHoldMusic. uploadHoldMusic
 * reads the picked file's display name and bytes, checks the size, sends both with Api.upload and
 * reports the outcome in a toast. It keeps the uploading flag true for the whole run, and the
 * Upload button is disabled while that flag is set.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.TextLow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The company's hold music files (admins): Upload picks an audio file; each file can be deleted. */
@Composable
fun HoldMusic(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    // True while an upload runs; it disables the Upload button and switches its label to
    // "Uploading…".
    val uploading = remember { mutableStateOf(false) }
    val files = rememberCompanyList(token, "/company/moh", reload.intValue)
    // The system picker; a cancelled pick gives null and uploads nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadHoldMusic(uploading, context, uri, token, reload) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Callers hear this while they wait (up to 15 MB a file)", color = TextLow, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The picker offers only audio MIME types, and the button is disabled during an
            // upload, so a second pick can't start an overlapping one.
            TextButton({ pick.launch("audio/*") }, enabled = !uploading.value) {
                Icon(Icons.Rounded.Upload, null, Modifier.size(16.dp)); Text(if (uploading.value) "  Uploading…" else "  Upload")
            }
        }
        // Only a non-null empty list shows the empty state; a null list shows neither the empty
        // state nor any rows.
        if (files?.isEmpty() == true) EmptyState("No hold music", "Upload an audio file for callers to hear.")
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by the server id, so deleting one row keeps the other rows' state
            // tied to the right file.
            items(files ?: emptyList(), key = { it.getLong("id") }) { file ->
                Row(Modifier.fillMaxWidth().glass().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.MusicNote, null, tint = BrandBlue)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(file.getString("name"), fontWeight = FontWeight.SemiBold)
                        // The size in MB with one decimal, e.g. 2097152 bytes read "2.0 MB".
                        Text("%.1f MB".format(file.optLong("size") / 1048576.0), color = TextLow, fontSize = 13.sp)
                    }
                    IconButton({ scope.launch { deleteHoldMusic(token, file, reload, context) } }) {
                        Icon(Icons.Default.Delete, "Delete ${file.getString("name")}", tint = HangupRed)
                    }
                }
            }
        }
    }
}

private suspend fun uploadHoldMusic(
    uploading: MutableState<Boolean>, context: Context, uri: Uri,
    token: String, reload: MutableIntState
) {
    // Set before any work so the button turns off at once; runCatching catches every failure
    // below, so the reset at the end always runs.
    uploading.value = true
    runCatching {
        // This fallback stays when the provider gives no display name or an empty cursor.
        // Otherwise the extension is dropped: "intro.mp3" becomes "intro", and a name with no dot
        // stays whole.
        var name = "Hold music"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { name = it.substringBeforeLast('.') } }
        // The bytes are read on the IO dispatcher; a null stream from the resolver becomes an
        // error whose message the long toast shows.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Cannot read file")
        }
        // The limit is 15 * 1024 * 1024 = 15728640 bytes; a larger file fails here with this
        // message, and nothing is sent.
        require(bytes.size <= 15 * 1024 * 1024) { "File too large (max 15 MB)" }
        // The name travels in the query string, encoded by Uri.encode so spaces and symbols
        // survive; for example "My tune" is sent as My%20tune.
        Api.upload(token, "/company/moh?name=${Uri.encode(name)}", bytes)
    }.onSuccess {
        Toast.makeText(context, "Hold music added", Toast.LENGTH_SHORT).show()
        // Increased only after the server accepts the file, which gives rememberCompanyList a new
        // reload value.
        reload.intValue = reload.intValue + 1
    }.onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    uploading.value = false
}
