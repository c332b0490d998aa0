/*
 * Holds the six base tiers and derives the named role styles from them through getters. Each
 * access returns either the tier itself or a fresh copy with a changed weight, spacing or font
 * feature. Replacing a tier through copy(...) changes every role built on it.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 设计令牌字阶：t1~t5 与 numeric 为基础档位，下方角色属性从这些档位派生。
 */
data class JddTypography(
    val t1: TextStyle,
    val t2: TextStyle,
    val t3: TextStyle,
    val t4: TextStyle,
    val t5: TextStyle,
    val numeric: TextStyle,
) {
    /**
     * Only t3 decides the family; the fonts set on other tiers are ignored. If t3 has no family,
     * FontFamily.Default is used.
     */
    val family: FontFamily get() = t3.fontFamily ?: FontFamily.Default

    // ── 角色属性 —— 想改某个角色的字重/字号就改对应这一行。
    val pageTitle get() = t1                                      // 26 —— 页面标题
    val detailTitle get() = t2                                    // 17 —— 详情页标题
    val sectionTitle get() = t2                                   // 17 —— 区块标题
    val cardTitle get() = t3.copy(fontWeight = FontWeight.SemiBold) // 14 —— card title
    val rowTitle get() = cardTitle                                // 14 —— 列表行标题复用 card title
    /**
     * 0.72sp is 0.06em of the 12sp t4 size. eyebrow's 1.6sp on the 10sp t5 size works out to
     * 0.16em.
     */
    val groupTitle get() = t4.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.72.sp) // 12 —— 分组标题
    val eyebrow get() = t5.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
    val body get() = t3                                           // 14 —— 正文
    val bodySm get() = t4                                         // 12 —— 小号正文
    val caption get() = t5                                        // 10 —— 辅助说明
    // 状态值：tnum 等宽数字，便于对齐。
    val value get() = t2.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")
    // 按钮字阶（12 / 600 / 0.08em）
    val button get() = t4.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.96.sp)
}
