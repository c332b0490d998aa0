/*
 * Tests two AiClient helpers without any server setup. parseDays must read a trip length from
 * Chinese text, and testConnectionText must give way to coroutine cancellation when a socket
 * accepts the connection but never answers.
 */
package com.zalvotra.app.data

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class AiClientTest {

    @Test
    fun aStartDateIsNotTakenForTheTripLength() {
        // The start date holds 10 and 3, written in digits or in Chinese numerals; only the seven
        // of the stay may come out.
        assertEquals(7, AiClient.parseDays("10月3日出发，玩七天"))
        assertEquals(7, AiClient.parseDays("十月三日出发，玩七天"))
    }

    @Test
    fun timeoutEndsARequestTheServerNeverAnswers() {
        // A local socket that accepts the connection and then stays silent.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) { runCatching { server.accept() } }
            val started = System.currentTimeMillis()
            try {
                runBlocking {
                    // withTimeout(500) cancels the call after half a second; reaching fail() would
                    // mean the call returned before that.
                    withTimeout(500) {
                        AiClient.testConnectionText("http://127.0.0.1:${server.localPort}/v1/chat/completions",
                            "m", "k", JSONObject().put("model", "m"))
                    }
                }
                fail("expected a timeout")
            } catch (e: TimeoutCancellationException) {
                // An elapsed time under 10 s shows that the cancellation ended the call promptly
                // instead of leaving it blocked on the silent socket.
                assertTrue(System.currentTimeMillis() - started < 10_000)
            }
        }
    }
}
