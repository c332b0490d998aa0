/*
 * Serializes a JSON chat request body and sends it through AiClient.post.
 */
package com.zalvotra.app.data

import org.json.JSONObject

private suspend fun AiClient.chatText(t: AiTarget, content: JSONObject): String =
    AiClient.post(t, content.toString())
