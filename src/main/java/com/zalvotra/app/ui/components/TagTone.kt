/*
 * Colour tone choices for tags.
 */
package com.zalvotra.app.ui.components

enum class TagTone { Neutral, Blue, Ok, Warn, Danger }
