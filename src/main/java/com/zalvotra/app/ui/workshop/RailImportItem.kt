/*
 * Bundles a label and a raw string with its parsed ticket, compared by value.
 */
package com.zalvotra.app.ui.workshop

import com.zalvotra.app.data.TicketTextParse

internal data class RailImportItem(
  val label: String,
  val parsed: TicketTextParse.ParsedTicket,
  val raw: String
)
