/*
 * Sends a DELETE request for the campaign with the given id.
 */
package com.example.avrkrdial.ui

import com.example.avrkrdial.data.Api

suspend fun deleteCampaign(token: String, id: Long) {
    Api.send(token, "DELETE", "/company/campaigns/$id")
}
