package com.zalvotra.app.ui.update

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalvotra.app.data.UpdateFetch
import com.zalvotra.app.data.UpdateInfo
import com.zalvotra.app.data.UpdateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object UpdateGateController {
  /** non-null & newer than this build → show */
  var info: UpdateInfo? by mutableStateOf(null)
    private set
  var checking by mutableStateOf(false)
    private set

  /**
   * Main.immediate keeps Compose state writes on the main thread; SupervisorJob isolates each
   * check's failure.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var lastCheckAt = 0L
  private var booted = false

  /** call once at app start — shows cached persisted result instantly (no flash), then refreshes in background */
  fun onStart(context: Context) {
    // Cached result is loaded only on the first start, so later starts never overwrite fresher
    // state.
    if (!booted) {
      booted = true
      info = UpdateStore.cached(context)
    }
    refresh(context, fresh = false)
  }

  /** call on every return to foreground — cached instantly + background refresh */
  fun onResume(context: Context) {
    // Replaces shown info only when something is cached; a null cache keeps current info.
    UpdateStore.cached(context)?.let { info = it }
    refresh(context, fresh = true)
  }

  /** skips while a check is running; non-fresh checks are throttled to one per 3 seconds */
  fun refresh(context: Context, fresh: Boolean) {
    // Application context so the background check never holds an Activity.
    val app = context.applicationContext
    val now = System.currentTimeMillis()
    // Example: non-fresh call 2s after the last check is dropped; fresh calls skip the throttle
    // but not a running check.
    if (checking || (!fresh && now - lastCheckAt < 3_000L)) return
    lastCheckAt = now
    checking = true
    scope.launch {
      val r = withContext(Dispatchers.IO) { UpdateStore.fetch(app) }
      checking = false
      when (r) {
        is UpdateFetch.Ok -> {
          val u = r.info
          // Only versionCode above 603 counts as newer; otherwise the stored result is cleared.
          if (u != null && u.versionCode > 603) {
            UpdateStore.save(app, u)
            info = u
          } else {
            UpdateStore.clear(app)
            info = null
          }
        }
        // offline → keep whatever we already have (cached/current); never wipe
        UpdateFetch.Offline -> if (info == null) info = UpdateStore.cached(app)
      }
    }
  }

}
