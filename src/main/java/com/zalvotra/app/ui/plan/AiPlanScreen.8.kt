package com.zalvotra.app.ui.plan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.theme.Jdd

// Shows the plan as a list, or a centred notice when no plan came back.
@Composable
private fun ResultBody(plan: TravelPlan?, modifier: Modifier) {
    val c = Jdd.colors
    if (plan == null) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text("没有拿到行程内容", color = c.text3, style = Jdd.type.bodySm)
        }
        // Returning here keeps the list out of the composition when there is no plan, and lets the
        // code below treat plan as non-null.
        return
    }
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp)) {
        // Passes the LazyColumn's list scope explicitly as this.
        planItems(plan, c, this)
    }
}
