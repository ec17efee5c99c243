package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.data.Contact
import com.example.avrkrdial.sip.RegState
import com.example.avrkrdial.sip.SipEngine
import com.example.avrkrdial.ui.theme.BrandBlue

/** The company directory with presence; a tap calls the colleague's extension. */
@Composable
fun Contacts(token: String) {
    val ctx = LocalContext.current
    // Null until the first load; the error is shown only when nothing loaded.
    var contacts by remember { mutableStateOf<List<Contact>?>(null) }
    var error by remember { mutableStateOf("") }
    val reg by SipEngine.reg.collectAsState()
    val call by SipEngine.call.collectAsState()
    // Calls are placed only while the line is registered and no call is up.
    val canCall = reg == RegState.REGISTERED && call == null

    LaunchedEffect(token) {
        runCatching { Api.directory(token) }.onSuccess { contacts = it }.onFailure { error = Api.errorMessage(it, ctx) }
    }

    val list = contacts
    when {
        list == null && error.isNotEmpty() -> EmptyState("Couldn't load contacts", error)
        list == null -> Box(Modifier.fillMaxWidth().height(200.dp), Alignment.Center) { CircularProgressIndicator(color = BrandBlue) }
        list.isEmpty() -> EmptyState("No contacts yet", "Colleagues in your company show here.")
        else -> {
            val item = ContactItemContent(list, canCall) { SipEngine.dial(it.extension) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Keyed by extension, so a row keeps its place (and animation) across reloads.
                items(list.size, key = ItemKeyAt(Contact::extension, list)) { item(this, it) }
            }
        }
    }
}
