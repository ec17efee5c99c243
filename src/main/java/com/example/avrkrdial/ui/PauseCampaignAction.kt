package com.example.avrkrdial.ui

import com.example.avrkrdial.data.Api
import org.json.JSONObject

private class PauseCampaignAction(private val token: String) {
    suspend operator fun invoke(id: Long) {
            // Sends a PATCH with status "paused". id goes into the path unchanged.
            Api.send(token, "PATCH", "/company/campaigns/$id", JSONObject().put("status", "paused"))
        }
}
