/*
 * Closed set of four button styles: Primary, Secondary, Quiet and Danger.
 */
package com.zalvotra.app.ui.components

enum class ButtonVariant { Primary, Secondary, Quiet, Danger }
