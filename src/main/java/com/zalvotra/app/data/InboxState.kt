package com.zalvotra.app.data

/** UI state of the message inbox. */
data class InboxState(
    val messages: List<CloudMessage> = emptyList(),
    val unread: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val offline: Boolean = false,
    val loaded: Boolean = false,
    val signedOut: Boolean = false,
)
