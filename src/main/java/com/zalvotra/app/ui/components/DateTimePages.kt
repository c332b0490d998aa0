/*
 * Full-screen Compose pages for picking a date or a time, plus the slide-in overlay and header
 * they share. Each picker keeps its working selection in remembered state and hands it to the
 * caller only when the confirm button is pressed; back just calls onBack. The date page builds a
 * Monday-first grid from a java.util.Calendar set to the first of the viewed month, and a
 * horizontal year strip can jump the view to another year. The time page takes the hour and minute
 * from the settled scroll position of two snapping lazy columns, whose padding places the first
 * visible item inside a highlight band.
 */
package com.zalvotra.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvotra.app.ui.icons.Lucide
import com.zalvotra.app.ui.theme.Jdd
import com.zalvotra.app.ui.theme.Motion
import com.zalvotra.app.ui.theme.Radii
import com.zalvotra.app.ui.theme.Space
import com.zalvotra.app.ui.theme.PillShape
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Height of one wheel cell and of the highlight band; centeredWheelIndex turns a scroll offset
 * into an index using this same height, so cells must stay exactly this tall.
 */
private val WheelItemHeight = 44.dp
/**
 * Visible height of each wheel; WheelColumn pads top and bottom by (320 - 44) / 2 = 138 dp, so the
 * item scrolled to the top of the content area sits in the vertical middle.
 */
private val WheelHeight = 320.dp

/** Slide-in page container. */
@Composable
fun JddPageOverlay(
    visible: Boolean,
    onBack: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Jdd.colors
    // Both transitions slide by the full width (the lambda returns it), so the page moves in from
    // and out to the right edge while fading.
    AnimatedVisibility(
        visible = visible,
        enter = slideInHorizontally(tween(320, easing = Motion.easeEnter)) { it } + fadeIn(tween(320)),
        exit = slideOutHorizontally(tween(300, easing = Motion.ease)) { it } + fadeOut(tween(300)),
    ) {
        // statusBarsPadding keeps the header below the status bar while the background still fills
        // behind it.
        Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
            PageHeader(title = title, onBack = onBack)
            content()
        }
    }
}

@Composable
fun PageHeader(title: String, onBack: () -> Unit, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier = modifier.fillMaxWidth().height(56.dp).padding(horizontal = Space.pageH),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JddIconButton(Lucide.chevronLeft, "返回", onBack, tint = Jdd.colors.navy)
        Spacer(Modifier.width(Space.s3))
        // weight(1f) gives the title all width left after the back button, pushing any trailing
        // content to the right end.
        Text(title, color = Jdd.colors.navy, style = Jdd.type.t2, modifier = Modifier.weight(1f))
        // trailing is optional; when null nothing follows the title.
        trailing?.invoke()
    }
}

// Date + time pickers as full-page overlays: monthly calendar grid with
// prev/next arrows + a tappable year/month label, and a two-column (时/分)
// wheel picker.

/**
 * Full-page date picker (and nested year list). Confirm returns a 1-indexed
 * month.
 */
@Composable
fun JddDatePickerPage(
    initialYear: Int,
    initialMonth: Int,   // 1-12
    initialDay: Int,
    onBack: () -> Unit,
    onConfirm: (year: Int, month: Int, day: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Jdd.colors
    var viewYear by remember { mutableIntStateOf(initialYear) }
    var viewMonth by remember { mutableIntStateOf(initialMonth) } // 1-12
    var selectedDay by remember { mutableIntStateOf(initialDay) }
    var yearListOpen by remember { mutableStateOf(false) }

    // Year list state
    val yearRange = remember { (1949..2100).toList() }
    // The strip starts at the initial year's index; years outside the list clamp to its first or
    // last entry.
    val yearListState = rememberLazyListState(
        initialFirstVisibleItemIndex = (initialYear - 1949).coerceIn(0, yearRange.lastIndex),
    )
    // Runs each time the strip is toggled; on open it scrolls to the current viewYear, which the
    // month arrows may have moved since the list state was created.
    LaunchedEffect(yearListOpen) {
        if (yearListOpen) {
            yearListState.animateScrollToItem(
                (viewYear - 1949).coerceIn(0, yearRange.lastIndex),
            )
        }
    }

    // Clear any leftover focus when the picker opens.
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) { focusManager.clearFocus() }

    // Calendar grid for the view month
    val cal = remember(viewYear, viewMonth) {
        // Recomputed only when the viewed year or month changes; Calendar months are zero-based,
        // hence viewMonth - 1, and day 1 makes DAY_OF_WEEK report the weekday the month starts on.
        Calendar.getInstance().apply {
            set(Calendar.YEAR, viewYear)
            set(Calendar.MONTH, viewMonth - 1)
            set(Calendar.DAY_OF_MONTH, 1)
        }
    }
    // 周一=0 ... 周日=6  (Java MON..SUN)
    val firstWeekOfMonth = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 // MON=2 → 0
    // The line above maps Calendar's SUNDAY=1..SATURDAY=7 onto Monday-first columns: Sunday gives
    // (1 + 5) % 7 = 6 and Saturday (7 + 5) % 7 = 5. This line takes the month's actual length, 28
    // to 31, counting leap years.
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

    // Both steps wrap the year at the ends (back from January gives December of the previous year)
    // and reset the selection to day 1, so confirming right after navigating returns the 1st.
    fun prevMonth() { if (viewMonth == 1) { viewMonth = 12; viewYear-- } else viewMonth--; selectedDay = 1 }
    fun nextMonth() { if (viewMonth == 12) { viewMonth = 1; viewYear++ } else viewMonth++; selectedDay = 1 }

    Column(modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        PageHeader(title = "选择日期", onBack = onBack)

        // Month navigation row
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.s4, vertical = Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            JddIconButton(Lucide.chevronLeft, "上个月", { prevMonth() })
            Spacer(Modifier.weight(1f))
            // Tapping the year/month label toggles the year strip open or closed.
            Text(
                "$viewYear 年 $viewMonth 月",
                style = Jdd.type.t3, color = colors.navy, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(PillShape)
                    .clickable { yearListOpen = !yearListOpen }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            Spacer(Modifier.weight(1f))
            JddIconButton(Lucide.chevronRight, "下个月", { nextMonth() })
        }

        // Inline year list (shown below the navigation row)
        AnimatedVisibility(
            visible = yearListOpen,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(160)),
        ) {
            LazyRow(
                Modifier.fillMaxWidth().padding(bottom = Space.s2),
                state = yearListState,
                contentPadding = PaddingValues(horizontal = Space.s4),
                horizontalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                items(yearRange.size) { idx ->
                    val y = yearRange[idx]
                    // The chip matching viewYear is drawn filled; picking a year keeps viewMonth,
                    // resets the day to 1 and closes the strip.
                    val active = y == viewYear
                    Text(
                        "$y",
                        style = Jdd.type.t5,
                        color = if (active) colors.onAction else colors.text2,
                        modifier = Modifier
                            .clip(PillShape)
                            .background(if (active) colors.blueDeep else Color.Transparent)
                            .border(1.dp, if (active) colors.blueDeep else colors.line, PillShape)
                            .clickable { viewYear = y; selectedDay = 1; yearListOpen = false }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }

        // Weekday header row
        Row(Modifier.fillMaxWidth().padding(horizontal = Space.s4)) {
            // Column order is Monday to Sunday, matching the firstWeekOfMonth mapping.
            listOf("一", "二", "三", "四", "五", "六", "日").forEach { w ->
                Text(w, style = Jdd.type.t5, color = colors.text3,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(Space.s2))

        // Day grid — 6 rows × 7 columns
        Column(Modifier.padding(horizontal = Space.s4)) {
            // Six rows of seven give 42 cells, enough for the largest case of a 31-day month
            // starting on Sunday: 6 leading blanks + 31 = 37.
            repeat(6) { weekRow ->
                Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.Top) {
                    (0..6).forEach { col ->
                        val cellIdx = weekRow * 7 + col
                        // Shifts the cell index by the month's starting column: with a Wednesday
                        // start (firstWeekOfMonth = 2), cells 0 and 1 give days -1 and 0 and stay
                        // empty, and cell 2 shows day 1.
                        val day = cellIdx - firstWeekOfMonth + 1
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // Cells outside 1..daysInMonth keep an empty Box, so every row still
                            // has seven equal-weight columns.
                            if (day in 1..daysInMonth) {
                                val isSelected = day == selectedDay
                                Box(
                                    Modifier.size(40.dp)
                                        .clip(PillShape)
                                        .background(
                                            if (isSelected) colors.blueDeep else Color.Transparent
                                        )
                                        .clickable { selectedDay = day },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // tnum asks for tabular figures so every digit takes the same
                                    // width and the day numbers line up.
                                    Text(
                                        "$day",
                                        style = Jdd.type.t4.copy(fontFeatureSettings = "tnum"),
                                        color = if (isSelected) colors.onAction else colors.text,
                                        fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The weighted spacer pushes the confirm button to the bottom of the page.
        Spacer(Modifier.weight(1f))
        Box(Modifier.padding(horizontal = Space.pageH, vertical = Space.s4).navigationBarsPadding()) {
            // Hands back the viewed year, the 1-based month and the selected day; nothing reaches
            // the caller before this.
            JddButton("确定", { onConfirm(viewYear, viewMonth, selectedDay) }, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Full-page time picker — two vertically-snapping wheel columns (时 / 分).
 * Confirm returns hour (0-23) and minute (0-59) as plain ints.
 */
@Composable
fun JddTimePickerPage(
    initialHour: Int,
    initialMinute: Int,
    onBack: () -> Unit,
    onConfirm: (hour: Int, minute: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Jdd.colors
    var selectedHour by remember { mutableIntStateOf(initialHour) }
    var selectedMinute by remember { mutableIntStateOf(initialMinute) }

    val hourValues = remember { (0..23).toList() }
    val minuteValues = remember { (0..59).toList() }
    // Each wheel opens with its initial value as the first visible item, which the content padding
    // places inside the center band.
    val hourListState = rememberLazyListState(initialFirstVisibleItemIndex = initialHour)
    val minuteListState = rememberLazyListState(initialFirstVisibleItemIndex = initialMinute)
    val density = LocalDensity.current
    // Cell height in whole pixels, e.g. 44 dp at density 3 gives 132; centeredWheelIndex uses it
    // to turn a scroll offset into item steps.
    val itemPx = with(density) { WheelItemHeight.toPx().toInt() }

    // Clear any leftover focus when the picker opens.
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) { focusManager.clearFocus() }

    // Keyed on the scroll flag, this restarts whenever scrolling starts or stops and reads the
    // resting position once motion ends; it also runs at first composition, with the wheel at its
    // initial index.
    LaunchedEffect(hourListState.isScrollInProgress) {
        if (!hourListState.isScrollInProgress) {
            // coerceIn keeps the stored hour within 0..23 whatever index the position yields; the
            // minute effect below does the same for 0..59.
            selectedHour = centeredWheelIndex(hourListState, itemPx).coerceIn(0, 23)
        }
    }
    LaunchedEffect(minuteListState.isScrollInProgress) {
        if (!minuteListState.isScrollInProgress) {
            selectedMinute = centeredWheelIndex(minuteListState, itemPx).coerceIn(0, 59)
        }
    }

    Column(modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        PageHeader(title = "选择时间", onBack = onBack)

        // Column labels
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.s4),
            verticalAlignment = Alignment.Top,
        ) {
            Text("时", style = Jdd.type.t5, color = colors.text3,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            Text("分", style = Jdd.type.t5, color = colors.text3,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(Space.s2))

        // Wheel columns
        Box(
            Modifier.fillMaxWidth().padding(horizontal = Space.s4).height(WheelHeight),
        ) {
            // Active-selection highlight band
            Box(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(WheelItemHeight)
                    .clip(RoundedCornerShape(Radii.r2))
                    .background(colors.blueWash)
                    .border(1.dp, colors.blueDeep, RoundedCornerShape(Radii.r2)),
            )
            // Placed after the highlight Box in the same parent, the wheels draw on top of the
            // band, so it shows behind the centered cells.
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(Space.s3),
                verticalAlignment = Alignment.Top,
            ) {
                WheelColumn(
                    values = hourValues,
                    selected = selectedHour,
                    state = hourListState,
                    onPick = { selectedHour = it },
                    modifier = Modifier.weight(1f),
                )
                WheelColumn(
                    values = minuteValues,
                    selected = selectedMinute,
                    state = minuteListState,
                    onPick = { selectedMinute = it },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.weight(1f))
        Box(Modifier.padding(horizontal = Space.pageH, vertical = Space.s4).navigationBarsPadding()) {
            // Returns the last hour and minute picked, whether by tapping a cell or by scrolling
            // the wheel to rest.
            JddButton("确定", { onConfirm(selectedHour, selectedMinute) }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun WheelColumn(
    values: List<Int>,
    selected: Int,
    state: LazyListState,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Snap fling lets a fling settle on an item boundary instead of leaving a cell halfway across
    // the band.
    val flingBehavior = rememberSnapFlingBehavior(state)
    LazyColumn(
        state = state,
        flingBehavior = flingBehavior,
        contentPadding = PaddingValues(vertical = (WheelHeight - WheelItemHeight) / 2),
        modifier = modifier.fillMaxSize(),
    ) {
        items(values.size) { idx ->
            val value = values[idx]
            // Styling follows the parent's selected value rather than the scroll position, so it
            // changes at once on tap and again after a scroll settles.
            val isActive = value == selected
            // Text is zero-padded to two digits, e.g. 7 shows as 07. A tap sets the value
            // immediately and then animates that cell into the band; when the scroll stops, the
            // parent's effect reads the position again.
            WheelCell(
                text = "%02d".format(value),
                selected = isActive,
                onClick = {
                    onPick(value)
                    scope.launch { state.animateScrollToItem(idx) }
                },
            )
        }
    }
}

/** Index of the item nearest to the wheel's center band. */
private fun centeredWheelIndex(state: LazyListState, itemPx: Int): Int {
    // A zero or negative cell height would divide by zero below, so the first visible index is
    // returned unchanged.
    if (itemPx <= 0) return state.firstVisibleItemIndex
    val offset = state.firstVisibleItemScrollOffset
    // Rounds the partial offset to the nearest item: with itemPx = 132, an offset of 60 gives (60
    // + 66) / 132 = 0 and keeps the first visible item, while 70 gives 1 and picks the next one.
    return state.firstVisibleItemIndex + (offset + itemPx / 2) / itemPx
}

@Composable
private fun WheelCell(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = Jdd.colors
    // Each cell is exactly WheelItemHeight tall and clickable across the full column width.
    Box(
        Modifier.fillMaxWidth().height(WheelItemHeight).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = Jdd.type.t4.copy(fontFeatureSettings = "tnum"),
            color = if (selected) colors.blueDeep else colors.text3,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Animate the wheel list to the item at [index]. */
private suspend fun scrollToWheelItem(state: LazyListState, index: Int) {
    state.animateScrollToItem(index)
}
