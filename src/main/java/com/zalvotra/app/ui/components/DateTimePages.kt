package com.zalvotra.app.ui.components

import androidx.compose.foundation.lazy.LazyListState

/** Animate the wheel list to the item at [index]. */
private suspend fun scrollToWheelItem(state: LazyListState, index: Int) {
    // Suspends until the animation ends, and cancelling the calling coroutine stops the scroll
    // partway.
    state.animateScrollToItem(index)
}
