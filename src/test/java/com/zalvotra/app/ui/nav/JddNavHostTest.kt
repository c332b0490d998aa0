/*
 * Hosts JddNavHost with string routes and plain Text content, then changes the route and sends a
 * system back press to check that the shown screen follows. The lambdas give each route a level, a
 * tab and a parent. A back press reaches onBack, which writes the route state.
 */
package com.zalvotra.app.ui.nav

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.ui.theme.JddTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class JddNavHostTest {
    @get:Rule
    val rule = createComposeRule()

    /** 路由类型任意：这里用字符串，"珍藏" 为顶层，"票根详情" 是它的下一层。 */
    @Test
    fun showsTheNewRouteThenItsParentAfterBack() {
        // This is snapshot state, so a write from the test body recomposes the host.
        var route by mutableStateOf("珍藏")
        lateinit var dispatcher: OnBackPressedDispatcher
        rule.setContent {
            // The dispatcher is taken from composition, so the test's back presses go to the same
            // owner that the host's back handling reaches.
            dispatcher = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
            JddTheme {
                JddNavHost(
                    route = route,
                    levelOf = { if (it == "票根详情") 1 else 0 },
                    tabOf = { "album" },
                    parentOf = { "珍藏" },
                    onBack = { route = "珍藏" },
                ) { Text(it) }
            }
        }
        rule.onNodeWithText("珍藏").assertExists()

        route = "票根详情"
        rule.waitForIdle()
        rule.onNodeWithText("票根详情").assertExists()
        rule.onNodeWithText("珍藏").assertDoesNotExist()

        // onBackPressed must run on the UI thread. It reaches onBack, which sets the route back to
        // "珍藏".
        rule.runOnUiThread { dispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.onNodeWithText("珍藏").assertExists()
        rule.onNodeWithText("票根详情").assertDoesNotExist()
    }
}
