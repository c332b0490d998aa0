/*
 * Defines the light and dark color palettes and the composition local that carries the active
 * palette. Each palette passes 39 colors and one Boolean to JddPalette by position, false for
 * light and true for dark. Because the arguments are positional, their order must match the
 * JddPalette constructor exactly. Inserting or reordering a field there silently shifts every
 * color after it.
 */
package com.zalvotra.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// 浅色调色板
val LightPalette = JddPalette(
    Color(0xFFFFFFFF), Color(0xFFFAFBFD), Color(0xFFF4F6FA), Color(0xFFEDF1F6),
    Color(0xFFFFFFFF), Color(0xFF132F58), Color(0xFF14243D), Color(0xFF4E5F7A),
    Color(0xFF66748A), Color(0x29132F58), Color(0x14132F58), Color(0x47132F58),
    Color(0xFF2E7FF2), Color(0xFF1E66D0), Color(0xFF1450A8), Color(0xFFE9F1FE),
    Color(0xFFF2F7FF), Color(0xFFFE7030), Color(0xFFD8551C), Color(0xFFB04A12),
    Color(0xFFFFF0E7), Color(0xFF147A52), Color(0xFFE7F5EE), Color(0xFF9A6200),
    Color(0xFFFBF1DE), Color(0xFFA63B2E), Color(0xFFF7E9E5), Color(0xFF1E66D0),
    Color(0xFFE9F1FE), Color(0xFFE9EEF4), Color(0xFFFBDCC8), Color(0xFFFBAF86),
    Color(0xFFF87F46), Color(0xFFE8551C), Color(0xFF2E7FF2), Color(0xFFA9C8F6),
    Color(0xFFD7E6FB), Color(0x5214243D), Color(0xFFFFFFFF),
    false,
)

// 深色调色板
val DarkPalette = JddPalette(
    Color(0xFF0E141D), Color(0xFF151D28), Color(0xFF1C2634), Color(0xFF243040),
    Color(0xFFFFFFFF), Color(0xFFE8EEF7), Color(0xFFE4EBF5), Color(0xFFC6D2E2),
    Color(0xFFA9B7CB), Color(0x29FFFFFF), Color(0x14FFFFFF), Color(0x47FFFFFF),
    Color(0xFF6AA5F8), Color(0xFF4A8FF0), Color(0xFF2E6FD0), Color(0xFF1B2C44),
    Color(0xFF172234), Color(0xFFFF8A55), Color(0xFFE26B33), Color(0xFFFFA877),
    Color(0xFF35251C), Color(0xFF5BC796), Color(0xFF162A22), Color(0xFFE0AE5A),
    Color(0xFF2E2516), Color(0xFFE88C7D), Color(0xFF331E1A), Color(0xFF6AA5F8),
    Color(0xFF1B2C44), Color(0xFF243040), Color(0xFF4A3428), Color(0xFF7A4A2E),
    Color(0xFFB25F33), Color(0xFFE8551C), Color(0xFF4A8FF0), Color(0xFF2F5C96),
    Color(0xFF22395C), Color(0x8C000000), Color(0xFF08111F),
    true,
)

/**
 * When no JddTheme wraps the caller, reads get LightPalette. As a static local, changing the
 * provided palette recomposes the whole subtree under the provider rather than only the
 * composables that read it.
 */
val LocalJddPalette = staticCompositionLocalOf { LightPalette }
