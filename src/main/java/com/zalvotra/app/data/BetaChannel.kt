package com.zalvotra.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 内测渠道持久化（Android）—— `beta.v1` prefs，跨启动保留。
 * 粒度最粗（beta/prod 二值）。
 */
object BetaChannel {

    private const val PREFS = "jdd-beta-channel"
    private const val KEY = "beta.v1"

    /** 上次持久化的 channel；默认 false（prod）；prefs 读失败同（宁保守落 prod）。 */
    fun isBeta(context: Context): Boolean =
        runCatching { prefs(context).getBoolean(KEY, false) }.getOrDefault(false)

    /** 持久化拉取结果（`channel == "beta" || granted || appStatus == "approved"` → beta，全否落 prod）。 */
    fun sync(context: Context, status: BetaStatus) {
        // Any one signal is enough for beta; only all three false gives prod.
        val beta = status.channel == "beta" || status.granted || status.appStatus == "approved"
        // apply() writes to disk asynchronously, but isBeta sees the updated in-memory value right
        // away.
        prefs(context).edit().putBoolean(KEY, beta).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
