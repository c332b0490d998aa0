package com.zalvotra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zalvotra.app.data.ActivationStore
import com.zalvotra.app.ui.activation.ActivationScreen
import com.zalvotra.app.ui.theme.JddTheme

/** 启动入口：未激活先过激活页。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            JddTheme {
                var activated by remember { mutableStateOf(ActivationStore.isActivated(this)) }
                if (!activated) ActivationScreen(onActivated = { activated = true })
            }
        }
    }
}
