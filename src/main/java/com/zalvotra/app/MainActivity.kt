package com.zalvotra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.zalvotra.app.data.CityResolver
import com.zalvotra.app.data.SettingsStore
import com.zalvotra.app.ui.AppRoot
import com.zalvotra.app.ui.theme.JddTheme
import com.zalvotra.app.ui.update.ForceUpdateGate
import com.zalvotra.app.ui.update.UpdateGateController

/** 启动入口：外观设置（主题、界面与字号缩放）包住 App 根与强制更新闸。 */
class MainActivity : ComponentActivity() {
    // 每次回到前台加一，AppRoot 据此静默复核激活状态。
    private var resumeTick by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CityResolver.init(this)
        UpdateGateController.onStart(this)
        val settings = SettingsStore(this)
        setContent {
            val theme by settings.theme.collectAsState(initial = "auto")
            val fontScale by settings.fontScale.collectAsState(initial = 100)
            val uiScale by settings.uiScale.collectAsState(initial = 100)
            val dark = when (theme) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            JddTheme(darkTheme = dark) {
                val base = LocalDensity.current
                val scaled = Density(base.density * uiScale / 100f, base.fontScale * fontScale / 100f)
                CompositionLocalProvider(LocalDensity provides scaled) {
                    AppRoot(resumeTick)
                    ForceUpdateGate()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTick++
        UpdateGateController.onResume(this)
    }
}
