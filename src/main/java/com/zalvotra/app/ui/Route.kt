/*
 * Lists the app's navigation destinations as one sealed type, so a `when` over Route can be
 * checked for exhaustiveness. Screens without arguments are singleton objects, while screens with
 * arguments are data classes that compare by value.
 */
package com.zalvotra.app.ui

import com.zalvotra.app.data.AlbumFilter

sealed interface Route {
    data object MapTab : Route
    data object Profile : Route
    /**
     * Both arguments have defaults, so `AiPlan()` opens with an empty need and `fromProfile`
     * false.
     */
    data class AiPlan(val need: String = "", val fromProfile: Boolean = false) : Route
    data object Query : Route
    data object Album : Route
    data class AlbumFilterPage(val initial: AlbumFilter) : Route
    data object MapFull : Route
    data object SettingsHub : Route
    data class Account(val fromSettings: Boolean = false) : Route
    data object Studios : Route
    data object Report : Route
    data class ReportMore(val year: String) : Route
    data object Plans : Route   // 旅游计划总览
    data object DataHub : Route // 数据管理入口
    data object Messages : Route // 消息总页
    data class MessageDetail(val id: String) : Route
    data class Detail(val id: String) : Route
    data class PlanDetail(val id: String) : Route
    data class PlanPrep(val id: String) : Route
    // editId=null 表示新建；传 id 表示编辑既有记录
    data class Flight(val editId: String? = null) : Route
    /**
     * Transit, Venue and Rail use the same `editId` rule as Flight: null starts a new record.
     */
    data class Transit(val editId: String? = null) : Route
    data class Venue(val editId: String? = null) : Route
    data class Rail(val editId: String? = null) : Route
}
