/*
 * Wraps a bound receiver as a three-argument function that passes items, query and limit straight
 * to Fuzzy.matchAirports and returns its list.
 */
package com.zalvotra.app.ui.workshop

import com.zalvotra.app.data.Fuzzy
import com.zalvotra.app.data.FuzzyItem
import kotlin.jvm.internal.FunctionReferenceImpl

private class FlightWorkshopAirportMatcher1(receiver: Any?) : FunctionReferenceImpl(3, receiver, Fuzzy::class.java, "matchAirports", "matchAirports(Ljava/util/List;Ljava/lang/String;I)Ljava/util/List;", 0), Function3<List<FuzzyItem>, String, Int, List<FuzzyItem>> {
  override fun invoke(items: List<FuzzyItem>, q: String, limit: Int): List<FuzzyItem> {
    // Throws ClassCastException if the bound receiver is not a Fuzzy.
    return (receiver as Fuzzy).matchAirports(items, q, limit)
  }
}
