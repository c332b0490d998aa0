/*
 * Three possible results of an install launch: started, permission needed, or failed.
 */
package com.zalvotra.app.ui.update

enum class InstallLaunch { STARTED, NEED_PERMISSION, FAILED }
