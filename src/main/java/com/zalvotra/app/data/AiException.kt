/*
 * Signals AI request failures, optionally wrapping the underlying cause.
 */
package com.zalvotra.app.data

class AiException(message: String, cause: Throwable? = null) : Exception(message, cause)
