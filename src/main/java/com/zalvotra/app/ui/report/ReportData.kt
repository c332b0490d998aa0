/*
 * Builds a yearly travel report from ticket records. years lists the distinct years found in
 * record dates, newest first. of keeps only one year's records and derives the report from them:
 * totals, distinct arrival cities and their provinces, per-month trip counts and spend, the peak
 * months, and a few highlight moments. Month bucketing goes through monthOf, so a record whose
 * date has no readable month still counts toward the totals.
 */
package com.zalvotra.app.ui.report

import androidx.compose.ui.graphics.vector.ImageVector
import com.zalvotra.app.data.CityResolver
import com.zalvotra.app.data.DateText
import com.zalvotra.app.data.TicketRecord
import com.zalvotra.app.ui.icons.Lucide

/** 年度快照。 */
class ReportData(
    val year: String,
    val count: Int,
    val km: Double,       // 实际跑的公里
    val spend: Double,    // 实际花的钱（元）
    val cities: Int,
    val provinces: Int,
    val bars: IntArray,   // 1..12 月份出行数
    val spendM: DoubleArray, // 1..12 月份消费（元）
    val peakMonth: Int,   // 出行次数最多的月（无数据为 0）
    val spendPeakMonth: Int, // 消费最高的月（无花费为 0）
    val moments: List<Moment>
) {
    class Moment(val icon: ImageVector, val title: String, val body: String)

    companion object {
        fun years(records: List<TicketRecord>): List<String> =
            records.mapNotNull { DateText.year(it.date) }.distinct().sortedDescending()

        fun of(records: List<TicketRecord>, year: String): ReportData {
            val list = records.filter { DateText.year(it.date) == year }
            val count = list.size
            val km = list.sumOf { it.km ?: 0.0 }
            val spend = list.sumOf { it.price ?: 0.0 }
            val realCities = list.mapNotNull { CityResolver.arrivalCityOf(it) }.distinct()
            val cities = realCities.size
            val provinces = CityResolver.provincesOfCities(realCities).size
            // Slot m holds month m+1. A record whose month cannot be read lands in no slot.
            val bars = IntArray(12) { m -> list.count { monthOf(it.date) == m + 1 } }
            val spendM = DoubleArray(12) { m -> list.filter { monthOf(it.date) == m + 1 }.sumOf { it.price ?: 0.0 } }
            // The maximum is floored at 1, so in an all-zero year no slot matches and
            // indexOfFirst's -1 turns into 0. When months tie, the earliest one wins.
            val peakIdx = maxOf(1, bars.maxOrNull() ?: 0).let { top -> bars.indexOfFirst { it == top } + 1 } // 1..12，找不到为 0
            val peakMonth = if (peakIdx > 0 && bars[peakIdx - 1] > 0) peakIdx else 0
            val sMax = spendM.maxOrNull() ?: 0.0
            val sIdx = spendM.indexOfFirst { it == sMax } + 1
            // With no spend, sMax is 0.0 and matches January (sIdx 1), so the sMax > 0.0 check is
            // what yields 0.
            val spendPeakMonth = if (sIdx > 0 && sMax > 0.0) sIdx else 0

            // 年度里的几个「那一刻」：最远、最贵、最常坐/最常抵达。
            val moments = mutableListOf<Moment>()
            // Records with no distance or a zero distance are dropped, so a year without distances
            // gets no farthest moment.
            list.filter { (it.km ?: 0.0) > 0.0 }.maxByOrNull { it.km ?: 0.0 }?.let {
                moments += Moment(Lucide.trainFront, "最远的一段", "${disp(it)}，${fmtGrouped(it.km ?: 0.0)} 公里。那是这一年最长的一次离开。")
            }
            // maxByOrNull returns a record even when every price is missing, so the positive-price
            // check guards the moment.
            list.maxByOrNull { it.price ?: 0.0 }?.let {
                if ((it.price ?: 0.0) > 0.0) moments += Moment(Lucide.sparkles, "最贵的一张", "${disp(it)}，¥${fmtMoney(it.price ?: 0.0)}。票面背后的那场现场，值回票价。")
            }
            // Uses the train field when it is not blank; otherwise uses the title text before " ·
            // ".
            fun normTrain(t: TicketRecord): String? =
                t.train?.takeIf { it.isNotBlank() }
                    ?: t.title?.substringBefore(" · ")?.takeIf { it.isNotBlank() }
            val commonTrain = list.filter { it.kind == "火车" }.mapNotNull(::normTrain).groupingBy { it }.eachCount()
                .entries.sortedByDescending { it.value }.firstOrNull()
            val commonArrival = list.mapNotNull { CityResolver.arrivalCityOf(it) }.groupingBy { it }.eachCount()
                .entries.sortedByDescending { it.value }.firstOrNull()
            // Only one of these two moments is added: the arrival-city moment is used only when no
            // train record yields a name.
            commonTrain?.let {
                moments += Moment(Lucide.mapPin, "最常坐班次", "${it.key}，全年 ${it.value} 次。熟悉的时刻表，和总也赶得上的那班车。")
            } ?: commonArrival?.let {
                moments += Moment(Lucide.mapPin, "最常抵达", "${it.key}，全年 ${it.value} 次。熟悉的站台，和总也吃不腻的一碗面。")
            }
            return ReportData(year, count, km, spend, cities, provinces, bars, spendM, peakMonth, spendPeakMonth, moments)
        }

        private fun monthOf(date: String?): Int? {
            val iso = DateText.isoDate(date) ?: return null
            // Reads characters 5 and 6 as the month, e.g. "2024-03-15" gives 3. Non-numeric or
            // out-of-range values give null.
            val mm = iso.substring(5, 7).toIntOrNull() ?: return null
            return mm.takeIf { it in 1..12 }
        }
    }
}
