package com.zalvotra.app.ui.profile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Waits until some node shows [text]; on a timeout the message lists what the screen shows. */
internal fun ComposeContentTestRule.waitForText(text: String, timeoutMs: Long = 20_000) {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val shown = onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        throw AssertionError("\"$text\" not shown; the screen shows: $shown", e)
    }
}

/** Scrolls the screen's lazy list to the row showing [text], then clicks it. */
internal fun ComposeContentTestRule.clickListRow(text: String) {
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}
