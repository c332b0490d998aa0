package com.zalvotra.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.theme.Jdd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Does nothing when there is no plan or a request is already running.
private fun launchPlanRequest(
    scope: CoroutineScope,
    state: MutableState<TravelPlan?>,
    state2: MutableState<Boolean>,
    store: PlanStore,
    onDone: (TravelPlan) -> Unit,
    state3: MutableState<String?>,
    state4: MutableState<String?>
) {
    val plan = state.value ?: return
    if (state2.value) return
    // Set before launching, not inside the coroutine, so a second call made before the coroutine
    // starts already sees the flag and returns.
    state2.value = true
    scope.launch {
        // Nothing in this function clears state2; it is passed to the block along with the other
        // states.
        AiPlanScreenLaunchBlock(store, plan, onDone, state3, state4, state2)
    }
}

@Composable
private fun BottomBar(
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = Jdd.colors
    // Background comes before both paddings, so it also fills the navigation-bar inset, and the
    // bottom gap is 10dp plus the bar height.
    val modifier = Modifier
        .fillMaxWidth()
        .background(colors.bg)
        .padding(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 10.dp)
        .navigationBarsPadding()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}
