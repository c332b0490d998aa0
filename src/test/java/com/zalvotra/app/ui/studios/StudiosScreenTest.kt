/*
 * Renders StudiosScreen with four callbacks that each append a tag to one shared list, then clicks
 * the four workshop cards by their labels. The final assertion requires the tags in click order,
 * so each card must fire its own callback exactly once.
 */
package com.zalvotra.app.ui.studios

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvotra.app.ui.theme.JddTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 工坊：四张工坊卡片各进各的录入页。 */
@RunWith(AndroidJUnit4::class)
class StudiosScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachCardOpensItsWorkshop() {
        val opened = mutableListOf<String>()
        rule.setContent {
            JddTheme(darkTheme = false) {
                StudiosScreen(
                    onOpenRail = { opened += "rail" },
                    onOpenFlight = { opened += "flight" },
                    onOpenTransit = { opened += "transit" },
                    onOpenVenue = { opened += "venue" },
                )
            }
        }
        // performScrollTo runs before each click because later cards can lie below the visible
        // area. A label that matches no node, or more than one node, fails the test.
        listOf("火车票工坊", "登机牌工坊", "交通票据工坊", "影演票据工坊").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        assertEquals(listOf("rail", "flight", "transit", "venue"), opened)
    }
}
