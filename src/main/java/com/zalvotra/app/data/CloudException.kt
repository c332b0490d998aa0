package com.zalvotra.app.data

/**
 * 云端错误：code 为服务端或客户端的错误码（如 NETWORK、HTTP_500、BAD_RESPONSE、VAULT），
 * message 为可直接展示的中文说明，status 为 HTTP 状态码（无则 0）。
 */
class CloudException(val code: String, message: String?, val status: Int = 0) : Exception(message)
