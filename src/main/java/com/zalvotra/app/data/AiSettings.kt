/*
 * Snapshot of stored AI settings; isCustom holds only for exactly custom.
 */
package com.zalvotra.app.data

data class AiSettings(
    val provider: String = AiDefaults.PROVIDER_BUILTIN,
    val baseUrl: String = "",
    val model: String = "",
    val key: String = "",
) {
    val isCustom: Boolean get() = provider == AiDefaults.PROVIDER_CUSTOM
}
