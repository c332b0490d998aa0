package com.zalvotra.app.ui.workshop

import androidx.compose.runtime.MutableState
import com.zalvotra.app.data.TicketOcr

// State readers and writers for the workshop form, and the routine that
// copies a parsed flight ticket into those form states.
private fun readFlightNo(state: MutableState<String>): String = state.value
private fun readAirline(state: MutableState<String>): String = state.value
private fun readCityFrom(state: MutableState<String>): String = state.value
private fun readCityTo(state: MutableState<String>): String = state.value
private fun readAirportFrom(state: MutableState<String>): String = state.value
private fun readAirportTo(state: MutableState<String>): String = state.value
private fun readTermFrom(state: MutableState<String>): String = state.value
private fun readTermTo(state: MutableState<String>): String = state.value
private fun readDate(state: MutableState<String>): String = state.value
private fun readBoarding(state: MutableState<String>): String = state.value
private fun readTakeoff(state: MutableState<String>): String = state.value
private fun readField38(state: MutableState<String>): String = state.value
private fun readGate(state: MutableState<String>): String = state.value
private fun readSeat(state: MutableState<String>): String = state.value
private fun readCabin(state: MutableState<String>): String = state.value
private fun readSeq(state: MutableState<String>): String = state.value
private fun readEtkt(state: MutableState<String>): String = state.value
private fun readNameCn(state: MutableState<String>): String = state.value
private fun readPinyin(state: MutableState<String>): String = state.value
private fun readField62(state: MutableState<String>): String = state.value
private fun readField65(state: MutableState<String>): String = state.value
private fun readField68(state: MutableState<String>): String = state.value
private fun readField71(state: MutableState<String>): String = state.value
private fun readField74(state: MutableState<String>): String = state.value
private fun readField77(state: MutableState<String>): String = state.value
private fun readField80(state: MutableState<String>): String = state.value
private fun readField83(state: MutableState<String>): String = state.value
private fun readField86(state: MutableState<String>): String = state.value
private fun readField89(state: MutableState<String>): String = state.value
private fun readField92(state: MutableState<String>): String = state.value
private fun readField95(state: MutableState<String>): String = state.value
private fun readField98(state: MutableState<String>): String = state.value
private fun readFlag101(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag102(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag104(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag105(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFilled(state: MutableState<Boolean>): Boolean = state.value
private fun writeFilled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag112(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag113(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Fills the flight form fields from a parsed ticket, skipping blank or missing values.
 */
private fun fillFlight(
    flightNoState: MutableState<String>,
    airlineState: MutableState<String>,
    cityFromState: MutableState<String>,
    cityToState: MutableState<String>,
    airportFromState: MutableState<String>,
    airportToState: MutableState<String>,
    termFromState: MutableState<String>,
    termToState: MutableState<String>,
    dateState: MutableState<String>,
    boardingState: MutableState<String>,
    takeoffState: MutableState<String>,
    gateState: MutableState<String>,
    seatState: MutableState<String>,
    cabinState: MutableState<String>,
    seqState: MutableState<String>,
    etktState: MutableState<String>,
    nameCnState: MutableState<String>,
    pinyinState: MutableState<String>,
    filledState: MutableState<Boolean>,
    flight: TicketOcr.ParsedFlight,
) {
    // uppercase() is locale-invariant in Kotlin, so codes fold the same way on every device
    // locale.
    flight.flightNo?.takeIf { it.isNotBlank() }?.let { flightNoState.value = it.uppercase() }
    // The code is compared exactly, with no blank check or case folding. An unknown code leaves
    // the airline unchanged, and the first matching pair wins.
    flight.airlineCode?.let { code ->
        val find = AIRLINES.find { it.first == code }
        if (find != null) airlineState.value = find.second
    }
    // Cities and airports are copied as given, without case change. Null or blank input keeps the
    // existing value, so a fill never clears a field.
    flight.cityFrom?.takeIf { it.isNotBlank() }?.let { cityFromState.value = it }
    flight.cityTo?.takeIf { it.isNotBlank() }?.let { cityToState.value = it }
    flight.airportFrom?.takeIf { it.isNotBlank() }?.let { airportFromState.value = it }
    flight.airportTo?.takeIf { it.isNotBlank() }?.let { airportToState.value = it }
    // Terminals, gate and seat are stored uppercased, so "t2" becomes "T2".
    flight.termFrom?.takeIf { it.isNotBlank() }?.let { termFromState.value = it.uppercase() }
    flight.termTo?.takeIf { it.isNotBlank() }?.let { termToState.value = it.uppercase() }
    // Only a whole string shaped as four, two and two digits joined by hyphens is copied. The
    // shape alone is checked, so "9999-99-99" passes, while blank or other formats keep the
    // previous date.
    flight.date?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.let { dateState.value = it }
    flight.boarding?.takeIf { it.isNotBlank() }?.let { boardingState.value = it }
    flight.takeoff?.takeIf { it.isNotBlank() }?.let { takeoffState.value = it }
    flight.gate?.takeIf { it.isNotBlank() }?.let { gateState.value = it.uppercase() }
    flight.seat?.takeIf { it.isNotBlank() }?.let { seatState.value = it.uppercase() }
    // Cabin arrives as a code; pick the cabin entry whose first character matches it.
    flight.cabin?.uppercase()?.let { code ->
        val full = AIR_CABINS.find { it.length > 1 && it.first().toString() == code }
        if (full != null) cabinState.value = full
    }
    flight.seq?.takeIf { it.isNotBlank() }?.let { seqState.value = it }
    flight.etkt?.takeIf { it.isNotBlank() }?.let { etktState.value = it }
    flight.nameCn?.takeIf { it.isNotBlank() }?.let { nameCnState.value = it }
    flight.pinyin?.takeIf { it.isNotBlank() }?.let { pinyinState.value = it }
    // Runs unconditionally, even when no ticket value was copied, so the flag is false after every
    // fill.
    filledState.value = false
}
