/*
 * Tab state whose data is a single Station, with no extra fields.
 */
package com.zalvotra.app.ui.query

import com.zalvotra.app.data.RailGo

internal class StationState : TabState<RailGo.Station>()
