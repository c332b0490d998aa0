/*
 * Renders the travel plan list as one lazy column: a header with the plan count, then either an
 * empty state with sample prompts or one card per stored plan followed by a shared foot item.
 * Plans come from a PlanStore remembered for this composition and collected as state, so every
 * store emission recomposes the list. Tapping a card passes its id to onOpen. The header plus
 * button, the empty-state button and each sample row pass a prompt to onOpenAi, either empty or
 * the sample's own text. PlanRowCard builds each card from the plan's cover, title, AI badge,
 * planDesc text, tags and a creation date or id tail.
 */
package com.zalvotra.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvotra.app.data.PlanStore
import com.zalvotra.app.data.TravelPlan
import com.zalvotra.app.ui.components.JddButton
import com.zalvotra.app.ui.components.StaggerIn
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Elev
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.jddShadow
import kotlinx.coroutines.Dispatchers

/**
 * Sample prompts for the empty state; tapping one passes that exact string to onOpenAi, and the
 * divider check below uses this list's lastIndex.
 */
private val AI_EXAMPLES = listOf(
    "国庆去成都 4 天，两个人，预算 5000，想吃当地小吃、少爬山，住春熙路附近。",
    "下周末去杭州 2 天，带孩子，节奏慢一点，每天两个点就够。",
    "请 3 天假去京都，一个人，想拍照、逛老街区，别排太满。",
)

@Composable
fun PlanListScreen(onOpen: (String) -> Unit, onOpenAi: (String) -> Unit) {
    val c = Jdd.colors
    val context = LocalContext.current
    // remember keeps one PlanStore across recompositions, so each new plans emission does not
    // build a fresh store and restart collection from the empty initial value.
    val store = remember { PlanStore(context) }
    // Until the store first emits, plans is empty, so the header shows 0 and the empty state is
    // drawn.
    // Collected on Main, as on a device, so the list is written only on the UI thread. The compose
    // test rule runs effects unconfined; there DataStore's IO thread wrote the list while the lazy
    // header was first composed, and the header kept "0 份计划" beside the card.
    val plans by store.plans.collectAsState(initial = emptyList(), context = Dispatchers.Main)

    LazyColumn(
        Modifier.fillMaxSize().background(c.bg).statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 112.dp),
    ) {
        // The header is always the first item, in both states; its count reads plans.size, so
        // three stored plans give "3 份计划".
        item {
            Row(
                Modifier.fillMaxWidth().padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("旅行计划", color = c.blueDeep, style = Jdd.type.pageTitle)
                    Spacer(Modifier.height(8.dp))
                    Text("${plans.size} 份计划 · 智能协助排程", color = c.text2,
                        style = Jdd.type.bodySm, letterSpacing = 0.2.sp)
                }
                // The plus button is added only when plans exist, because the empty state has its
                // own full-width AI button; both open the AI flow with an empty prompt.
                if (plans.isNotEmpty()) {
                    Spacer(Modifier.width(12.dp))
                    PlanCircleButton(Lucide.plus, "AI 规划行程", { onOpenAi("") }, filled = true)
                }
            }
        }

        // The empty state replaces both the cards and the foot and repeats the same closing line
        // itself.
        if (plans.isEmpty()) {
            item { PlansEmpty(onOpenAi) }
        } else {
            // Each card is keyed by plan.id so item state follows the plan rather than its
            // position when the list changes; LazyColumn requires keys to be unique, so two plans
            // sharing an id would fail here. The index i is passed on to StaggerIn.
            plans.forEachIndexed { i, plan ->
                item(key = plan.id) {
                    StaggerIn(i) { PlanRowCard(plan) { onOpen(plan.id) } }
                }
            }
            // The foot is appended only after the cards; its content comes from
            // PlanListSingletons.
            item(content = PlanListSingletons.planFoot)
        }
    }
}

/**
 * Modifier order matters for this card: the shadow is applied before clip so it falls outside the
 * rounded shape, while background, border and the click indication come after clip and stay inside
 * it. heightIn(min = 96dp) with IntrinsicSize.Min sizes the row to its text column, which gives
 * the cover's fillMaxHeight a bounded height to fill.
 */
@Composable
private fun PlanRowCard(plan: TravelPlan, onClick: () -> Unit) {
    val c = Jdd.colors
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 5.dp)
            .jddShadow(Elev.e1, shape)
            .clip(shape)
            .background(c.bg)
            .border(1.dp, c.line, shape)
            .clickable(onClick = onClick)
            .heightIn(min = 96.dp)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        PlanCover(
            plan,
            Modifier
                .width(92.dp)
                .fillMaxHeight(),
        )
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp, top = 9.dp, end = 11.dp, bottom = 9.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty title falls back to a placeholder, and a long one is cut to one
                // ellipsized line; weight(1f) gives the title only the width the badge leaves, so
                // the badge stays visible.
                Text(
                    plan.title.ifEmpty { "未命名行程" },
                    Modifier.weight(1f),
                    color = c.navy,
                    style = Jdd.type.cardTitle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The badge is drawn only for plans whose ai flag is set.
                if (plan.ai) {
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(c.orange.copy(alpha = 0.07f))
                            .border(1.dp, c.orange.copy(alpha = .3f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 4.dp, vertical = 3.dp),
                    ) {
                        Text("AI 草稿", color = PlanAiInk, style = Jdd.type.caption.copy(fontWeight = FontWeight.SemiBold))
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            Text(
                planDesc(plan),
                color = c.text2,
                style = Jdd.type.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // At most the first two tags from planTags are drawn; the weighted row leaves
                    // room for the fixed label to its right.
                    planTags(plan).take(2).forEach { PlanMiniTag(it) }
                }
                Text("草稿", color = c.text3, style = Jdd.type.caption.copy(letterSpacing = 0.5.sp))
            }

            // With a createdDate of at least 10 characters, substring(5) drops the first five
            // characters and dashes become dots, so "YYYY-MM-DD" shows as "MM.DD 创建". Otherwise
            // the last four id characters are shown uppercased: an id ending in "a1b2" shows
            // "A1B2", and an id shorter than four characters is shown whole.
            Spacer(Modifier.height(5.dp))
            // Without a full creation date, show the tail of the plan id instead.
            Text(
                if (plan.createdDate.length >= 10) plan.createdDate.substring(5).replace('-', '.') + " 创建"
                else plan.id.takeLast(4).uppercase(),
                color = c.text3,
                style = Jdd.type.caption.copy(letterSpacing = 0.5.sp),
            )
        }
    }
}

/**
 * The empty state stacks a small line-and-ring mark, the headline, an AI button that opens with an
 * empty prompt, and the sample prompts. Each sample opens the AI flow prefilled with its text.
 */
@Composable
private fun PlansEmpty(onOpenAi: (String) -> Unit) {
    val c = Jdd.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
        Spacer(Modifier.height(28.dp))
        // Inside the 9dp box, the 1dp line sits at top 4dp, and the 7dp ring sits at top 1dp,
        // spanning 1 to 8dp. Both are therefore centred at 4.5dp. The line starts at 11dp, leaving
        // a 4dp gap after the ring.
        Box(Modifier.width(64.dp).height(9.dp)) {
            Box(Modifier.padding(start = 11.dp, top = 4.dp).fillMaxWidth().height(1.dp).background(c.line))
            Box(
                Modifier
                    .padding(top = 1.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .border(1.dp, c.line3, CircleShape),
            )
        }
        Spacer(Modifier.height(16.dp))
        Text("尚未开始", color = c.text3, style = Jdd.type.caption.copy(letterSpacing = 2.sp))
        Spacer(Modifier.height(8.dp))
        Text("还没有旅行计划", color = c.text, style = Jdd.type.detailTitle)
        Spacer(Modifier.height(8.dp))
        Text(
            "说清楚去哪、几天、和谁、预算多少，AI 会先给一份能改的草稿。",
            Modifier.widthIn(max = 296.dp), color = c.text2, style = Jdd.type.bodySm,
        )
        Spacer(Modifier.height(20.dp))
        JddButton("用 AI 规划行程", { onOpenAi("") }, Modifier.fillMaxWidth(), icon = Lucide.plus)
        Spacer(Modifier.height(28.dp))
        Text("这些可以直接试", color = c.text3, style = Jdd.type.eyebrow)
        Spacer(Modifier.height(6.dp))
        // Each row is fully clickable and passes its own sample text to onOpenAi; the chevron is
        // decorative and has no content description.
        AI_EXAMPLES.forEachIndexed { i, ex ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpenAi(ex) }
                    .padding(vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(ex, Modifier.weight(1f),
                    color = c.text2, style = Jdd.type.bodySm)
                Spacer(Modifier.width(10.dp))
                Icon(Lucide.chevronRight, null, Modifier.size(15.dp), c.text3)
            }
            // Dividers go only between rows, so the three samples get two dividers and none after
            // the last.
            if (i != AI_EXAMPLES.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(c.line2))
        }
        Spacer(Modifier.height(18.dp))
        // The closing line is centred across the full width, with 4dp of bottom padding to end the
        // empty state.
        Text(
            "— 计划里的每一段，抵达后都能存成票根 —",
            color = c.text3, style = Jdd.type.caption.copy(letterSpacing = 1.4.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        )
    }
}
