package com.zalvotra.app.ui.update

/**
 * Download progress state: Idle before starting, Running carrying the current percent.
 */
private sealed interface DownloadUi {
    data object Idle : DownloadUi
    data class Running(val percent: Int) : DownloadUi
}
