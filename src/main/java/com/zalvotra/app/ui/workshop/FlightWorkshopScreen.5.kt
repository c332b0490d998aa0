package com.zalvotra.app.ui.workshop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.TicketRecord

// Departure and arrival city inputs, each with fuzzy-matched suggestions.
@Composable
private fun RowScope.FlightCityRow(
    suggestions: List<String>,
    onPick: (String) -> Unit,
    cityFrom: MutableState<String>,
    cityTo: MutableState<String>,
) {
    // Both city fields share one suggestion list and one onPick callback, so the callback is not
    // told which field the pick came from.
    WsSuggest("出发城市", cityFrom.value, { cityFrom.value = it }, suggestions, "北京", true,
        onPick = onPick, filter = Fuzzy::match)
    WsDivider()
    WsSuggest("到达城市", cityTo.value, { cityTo.value = it }, suggestions, "上海", true,
        onPick = onPick, filter = Fuzzy::match)
}

// Departure and arrival airport inputs, each with fuzzy-matched suggestions.
@Composable
private fun RowScope.FlightAirportRow(
    suggestions: List<String>,
    onPick: (String) -> Unit,
    airportFrom: MutableState<String>,
    airportTo: MutableState<String>,
) {
    // Unlike the city fields, the airport fields omit the positional boolean, so they use
    // WsSuggest's default for it.
    WsSuggest("出发机场", airportFrom.value, { airportFrom.value = it }, suggestions, "如 首都机场",
        onPick = onPick, filter = Fuzzy::match)
    WsDivider()
    WsSuggest("到达机场", airportTo.value, { airportTo.value = it }, suggestions, "如 虹桥机场",
        onPick = onPick, filter = Fuzzy::match)
}

// Returns the id when it is a known air style, otherwise the default style.
private fun airStyle(id: String): String =
    AIR_STYLES.firstOrNull { it.first == id }?.first ?: "classic"

/**
 * Builds a preview record only (id "preview"). Blank text becomes null, but the code, style,
 * layout and logo fields pass through unchanged even when blank. Numbers parse or fall back to
 * null: price "12.5" gives 12.5, and "" or "abc" gives null. seq "3" gives 3, but "3.0" gives
 * null. cityFrom fills both from and fromMain.
 */
private fun buildFlight(
    flight: String, airline: String,
    cityFrom: String, cityTo: String, airportFrom: String, airportTo: String,
    date: String, board: String, arr: String, gate: String,
    seat: String, cabin: String, seq: String,
    etkt: String, nameCn: String, pinyin: String,
    price: String, km: String,
    tail: String, actype: String, acmfr: String,
    fleet: String, punct: String, dev: String, memo: String,
    style: String, headLayout: String, logoMode: String, tone: String,
    airlineCode: String, takeoff: String, termFrom: String, termTo: String,
    fromCode: String, toCode: String,
): TicketRecord = TicketRecord(
    id = "preview",
    version = 2,
    title = "航班",
    cat = "flight",
    dateISO = date,
    board = board.ifBlank { null },
    arrive = arr.ifBlank { null },
    price = price.toDoubleOrNull(),
    km = km.toDoubleOrNull(),
    memo = memo.ifBlank { null },
    no = flight.ifBlank { null },
    from = cityFrom.ifBlank { null },
    to = cityTo.ifBlank { null },
    fromMain = cityFrom.ifBlank { null },
    toMain = cityTo.ifBlank { null },
    fromCode = fromCode,
    toCode = toCode,
    nameCn = nameCn.ifBlank { null },
    nameEn = pinyin.ifBlank { null },
    cabin = cabin.ifBlank { null },
    seat = seat.ifBlank { null },
    gate = gate.ifBlank { null },
    ticketNo = etkt.ifBlank { null },
    tailNo = tail.ifBlank { null },
    aircraftType = actype.ifBlank { null },
    aircraftMaker = acmfr.ifBlank { null },
    fleetAge = fleet.ifBlank { null },
    punctuality = punct.ifBlank { null },
    deviation = dev.toDoubleOrNull(),
    terminal1 = termFrom.ifBlank { null },
    terminal2 = termTo.ifBlank { null },
    seq = seq.toIntOrNull(),
    airline = airline.ifBlank { null },
    airlineCode = airlineCode,
    takeoff = takeoff.ifBlank { null },
    logoMode = logoMode,
    headLayout = headLayout,
    style = style,
    tone = tone.ifBlank { null },
)
