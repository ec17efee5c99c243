/*
 * Shows a company's billing state in a bottom sheet. It loads one JSON object once, when the sheet
 * enters composition. Until that object arrives, it shows a spinner or the load error. Once
 * loaded, it renders the plan, the month's estimate, the CSV export buttons and the invoice list
 * from that same object. Every link button goes through one shared opener, which hands the URL to
 * another app with an ACTION_VIEW intent. Amounts are formatted as Indian rupees by a single
 * file-level formatter.
 */
package com.example.avrkrdial.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.avrkrdial.data.Api
import com.example.avrkrdial.ui.theme.BrandBlue
import com.example.avrkrdial.ui.theme.CallGreen
import com.example.avrkrdial.ui.theme.HangupRed
import com.example.avrkrdial.ui.theme.NightSurface
import com.example.avrkrdial.ui.theme.TextLow
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

/**
 * Built with the en-IN locale, so values get the rupee symbol and Indian digit grouping. The
 * instance is shared by every call to inr.
 */
private val INR: NumberFormat = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
private fun inr(v: Double) = INR.format(v)

/** Billing sheet: plan recap, estimated monthly total, CSV exports and invoices. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillingSheet(token: String, onClose: () -> Unit) {
    val ctx: Context = LocalContext.current
    // A null value means the response has not arrived; it stays null for good if the request
    // fails.
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // An empty string means no failure so far, and the spinner is shown in that state.
    var error by remember { mutableStateOf("") }
    // Keyed on Unit, so the request runs once per entry into composition and is not retried. A
    // failure only swaps the spinner for the error text.
    LaunchedEffect(Unit) {
        runCatching { Api.getJson(token, "/company/billing") }
            .onSuccess { data = it }
            .onFailure { error = Api.errorMessage(it, ctx) }
    }
    // Remembered per Context so recompositions reuse one lambda. runCatching turns a failed
    // startActivity, such as when no app handles the URL, into a toast instead of a crash.
    val open = remember(ctx) {
        { url: String ->
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure { Toast.makeText(ctx, "No app can open this link", Toast.LENGTH_SHORT).show() }
        }
    }
    ModalBottomSheet(onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = NightSurface) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f).padding(horizontal = 16.dp)) {
            Text("Billing & invoices", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            val d = data
            if (d == null) {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    if (error.isNotEmpty()) Text(error, color = TextLow) else CircularProgressIndicator(color = BrandBlue)
                }
                // Ends this Column's content early, so nothing below is emitted until the data is
                // non-null.
                return@Column
            }
            // optString gives an empty string for a missing key and the text "null" for a JSON
            // null. Both cases count as not suspended; any other text is shown as the reason.
            val suspended = d.optString("suspended").takeIf { it.isNotBlank() && it != "null" }
            if (suspended != null) {
                Text("⚠ $suspended — pay the overdue invoice to restore calling.",
                    color = HangupRed, modifier = Modifier.glass().padding(12.dp).fillMaxWidth())
                Spacer(Modifier.height(10.dp))
            }
            // The license is optional and falls back to "—", 0 users and ₹0.00 per user. Usage is
            // read with getJSONObject, so the response must contain it, or a JSONException is
            // thrown.
            val lic = d.optJSONObject("license")
            val use = d.getJSONObject("usage")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("Plan", lic?.optString("plan_name") ?: "—",
                    "${lic?.optInt("max_users") ?: 0} users · ${inr(lic?.optDouble("price_per_user") ?: 0.0)}/user", Modifier.weight(1f))
                StatTile("This month", inr(use.optDouble("estimate")),
                    "est. incl. GST · ${use.optInt("minutes")} outside min", Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The export object must hold both "calls" and "invoices" URLs. They are read only
                // when a button is tapped, so a missing one throws at the tap, not while drawing.
                val exp = d.getJSONObject("export")
                OutlinedButton({ open(exp.getString("calls")) }, modifier = Modifier.weight(1f)) { Text("Calls CSV") }
                OutlinedButton({ open(exp.getString("invoices")) }, modifier = Modifier.weight(1f)) { Text("Invoices CSV") }
            }
            Spacer(Modifier.height(12.dp))
            Text("Invoices", style = MaterialTheme.typography.titleMedium)
            val invs = d.getJSONArray("invoices")
            // JSONArray is not a Kotlin collection, so it is copied into a List that LazyColumn's
            // items() can take.
            val invList = (0 until invs.length()).map { invs.getJSONObject(it) }
            // Shown above the LazyColumn, which then draws nothing because the list is empty.
            if (invList.isEmpty()) Text("No invoices yet. They're issued on the 1st of each month.", color = TextLow, modifier = Modifier.padding(vertical = 16.dp))
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by the invoice id, so each id must be unique; LazyColumn rejects
                // duplicate keys.
                items(invList, key = { it.getLong("id") }) { invoice ->
                    val paid = invoice.optString("status") == "paid"
                    Column(Modifier.fillMaxWidth().glass().padding(12.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(invoice.getString("number"), fontWeight = FontWeight.SemiBold)
                            Text(if (paid) "Paid" else "Due", color = if (paid) CallGreen else HangupRed)
                        }
                        Text(invoice.optString("period"), color = TextLow, style = MaterialTheme.typography.bodySmall)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Total ${inr(invoice.optDouble("total"))}", fontWeight = FontWeight.Bold)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Each button appears only when its URL is non-blank, so a paid
                                // invoice with no pay_url shows just the CSV action.
                                invoice.optString("download").takeIf { it.isNotBlank() }?.let { url -> TextButton({ open(url) }) { Text("CSV") } }
                                invoice.optString("pay_url").takeIf { it.isNotBlank() }?.let { url -> Button({ open(url) }) { Text("Pay") } }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.width(1.dp))
        }
    }
}
