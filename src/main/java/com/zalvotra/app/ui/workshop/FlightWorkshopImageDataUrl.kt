/*
 * Captures a context and an optional uri as a suspend function whose result is
 * TicketOcr.imageDataUrl for them; the scope argument plays no part.
 */
package com.zalvotra.app.ui.workshop

import android.content.Context
import android.net.Uri
import com.zalvotra.app.data.TicketOcr
import kotlinx.coroutines.CoroutineScope

private class FlightWorkshopImageDataUrl(val context: Context, val uri: Uri?) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String {
    return TicketOcr.imageDataUrl(context, uri)
  }

}
