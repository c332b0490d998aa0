package com.zalvotra.app.data

/** 原始响应：字节与响应头（头名已转小写，每个头只取首值）。 */
class CloudRaw(val bytes: ByteArray, val headers: Map<String, String>)
