/*
 * Calling it passes the invoice's pdf_url to the opener.
 */
package com.example.avrkrdial.ui

import org.json.JSONObject

/** Opens the invoice's PDF URL. */
private class OpenInvoicePdf(
    private val open: (String) -> Result<Unit>,
    private val inv: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // Throws JSONException when pdf_url is missing.
        open(inv.getString("pdf_url"))
    }
}
