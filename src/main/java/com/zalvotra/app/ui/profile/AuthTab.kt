/*
 * Three authentication tabs, each with a fixed Chinese label.
 */
package com.zalvotra.app.ui.profile

internal enum class AuthTab(val label: String) { Login("登录"), Register("注册"), Recover("找回密码") }
