/*
 * Models an update check result: Ok carries possibly null info, while Offline carries nothing.
 */
package com.zalvotra.app.data

/** 更新检查结果：取到更新信息，或离线。 */
sealed interface UpdateFetch {
    data class Ok(val info: UpdateInfo?) : UpdateFetch
    data object Offline : UpdateFetch
}
