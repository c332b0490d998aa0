package com.zalvotra.app.data

/** 云端资料：昵称与头像（data URL），缺省为空串。 */
data class CloudProfile(val nickname: String, val avatar: String)
