/*
 * Posts a JSON body to an ad-hoc target built from raw settings.
 */
package com.zalvotra.app.data

import org.json.JSONObject

suspend fun AiClient.testConnectionText(endpoint: String, model: String, key: String, content: JSONObject): String =
    AiClient.post(AiTarget(endpoint, model, key, true), content.toString())
