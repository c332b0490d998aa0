package com.zalvotra.app.ui.nav

/**
 * 页面切换时的导航方式：
 * - [None] → 无过渡
 * - [Push] → 进入下一层
 * - [Pop]  → 返回上一层
 * - [Tab]  → 标签切换
 */
internal enum class NavMode { None, Push, Pop, Tab }
