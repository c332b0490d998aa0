/*
 * Serializes a JSON vision request and posts it via AiClient.post.
 */
package com.zalvotra.app.data

import org.json.JSONObject

private suspend fun AiClient.visionText(t: AiTarget, content: JSONObject): String =
    AiClient.post(t, content.toString())
