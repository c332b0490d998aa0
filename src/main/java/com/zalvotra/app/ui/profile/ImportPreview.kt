/*
 * Immutable record of name, text, count, version and exportedAt; as a data class, previews with
 * equal fields compare equal.
 */
package com.zalvotra.app.ui.profile

internal data class ImportPreview(
    val name: String,
    val text: String,
    val count: Int,
    val version: String,
    val exportedAt: String
)
