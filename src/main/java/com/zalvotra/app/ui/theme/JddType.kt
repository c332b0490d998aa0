/*
 * Defines the app's font family and six base text styles, bundles them into the default JddType
 * typography, and exposes it through a static composition local. Every style uses JddFontFamily
 * with zero letter spacing. The family maps weights onto only two font files, so Medium renders
 * the same as Normal, and SemiBold through Black all render the same. Components read
 * LocalJddType.current, and a provider can replace the whole JddTypography at once.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zalvotra.app.R

// MiSans 只有两档静态字重文件：regular 承担 light/normal/medium，
// demibold 承担 semibold/bold/extraBold/black。
val JddFontFamily = FontFamily(
    Font(R.font.misans_regular, FontWeight.Light),
    Font(R.font.misans_regular, FontWeight.Normal),
    Font(R.font.misans_regular, FontWeight.Medium),
    Font(R.font.misans_demibold, FontWeight.SemiBold),
    Font(R.font.misans_demibold, FontWeight.Bold),
    Font(R.font.misans_demibold, FontWeight.ExtraBold),
    Font(R.font.misans_demibold, FontWeight.Black),
)

/**
 * This is the t1 tier. Its line height is only 2sp above its 26sp font size.
 */
private val pageTitleStyle = TextStyle(
    fontSize = (26).sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = JddFontFamily,
    letterSpacing = (0).sp,
    lineHeight = (28).sp,
)

private val titleStyle = TextStyle(
    fontSize = 17.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = JddFontFamily,
    letterSpacing = 0.sp,
    lineHeight = 22.sp,
)

/**
 * Body text is 14sp but uses the same 22sp line height as the 17sp titleStyle.
 */
private val bodyStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = JddFontFamily,
    letterSpacing = 0.sp,
    lineHeight = 22.sp,
)

private val captionStyle = TextStyle(
    fontSize = 12.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = JddFontFamily,
    letterSpacing = 0.sp,
    lineHeight = 18.sp,
)

private val smallStyle = TextStyle(
    fontSize = 10.sp,
    fontWeight = FontWeight.Normal,
    fontFamily = JddFontFamily,
    letterSpacing = 0.sp,
    lineHeight = 14.sp,
)

// numeric 用于大号数字，tnum 让数字等宽对齐。
private val numericStyle = TextStyle(
    fontSize = 32.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = JddFontFamily,
    fontFeatureSettings = "tnum",
    letterSpacing = 0.sp,
    lineHeight = 36.sp,
)

/**
 * The tiers go in size order, from 26sp down to 10sp, onto t1..t5. JddTypography derives all its
 * role styles from these slots.
 */
val JddType = JddTypography(
    t1 = pageTitleStyle,
    t2 = titleStyle,
    t3 = bodyStyle,
    t4 = captionStyle,
    t5 = smallStyle,
    numeric = numericStyle,
)

/**
 * Because it is static, providing a new value recomposes everything under that provider instead of
 * only the places that read it. JddType is the fallback when no provider is present.
 */
val LocalJddType: ProvidableCompositionLocal<JddTypography> = staticCompositionLocalOf { JddType }
