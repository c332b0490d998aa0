package com.zalvotra.app.data

import java.util.Random

/**
 * 新票的 id：与 [newPlanId] 同式，前缀 t + 毫秒的 36 进制 + 四位随机 36 进制字符。
 */
fun newTicketId(): String {
    val random = Random()
    val suffix = CharArray(4) { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }
    return "t" + System.currentTimeMillis().toString(36) + String(suffix)
}
