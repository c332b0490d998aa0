/*
 * Import outcome: count and error; added defaults to count, updated zero.
 */
package com.zalvotra.app.data

data class ImportResult(val count: Int, val error: String?, val added: Int = count, val updated: Int = 0)
