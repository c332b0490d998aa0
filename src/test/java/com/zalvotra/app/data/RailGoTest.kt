/*
 * Calls RailGo's suspend look-ups under runBlocking and checks the parsed results for trains,
 * stations, EMU cars and atlas photos. StubServer is started before every test, and day sends
 * dates as basic ISO strings. Failures arrive as RailGo.RailError, which railError catches so a
 * test can assert on its message and kind.
 */
package com.zalvotra.app.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RailGo's look-ups against the rail stand-in in stubs/RailStub.java (data set stubs/rail.json). */
@RunWith(RobolectricTestRunner::class)
class RailGoTest {
    @Before
    fun startStubs() = StubServer.start()

    private fun day(d: LocalDate) = d.format(DateTimeFormatter.BASIC_ISO_DATE)

    /**
     * Returns null when block completes, so a caller's !! turns a missing RailError into a test
     * failure. Any other exception still propagates.
     */
    private suspend fun railError(block: suspend () -> Unit): RailGo.RailError? =
        try {
            block()
            null
        } catch (e: RailGo.RailError) {
            e
        }

    @Test
    fun trainByCodeAndDate() = runBlocking {
        val date = LocalDate.now()
        val train = RailGo.train("G1", day(date))

        assertEquals("北京南", train.from)
        assertEquals("上海虹桥", train.to)
        assertEquals("CR400BF-Z", train.car)
        assertEquals("高速动车组", train.kind)
        // The 269 minutes match the 07:00→11:29 entry listed at the station: 4 h 29 min is 240 +
        // 29.
        assertEquals(269, train.spendMin)
        assertEquals(listOf("北京南", "济南西", "南京南", "上海虹桥"), train.stops.map { it.station })
        // The origin and the terminus have a stop time of 0, and each of the two middle stations
        // stops for 2 minutes.
        assertEquals(listOf(0, 2, 2, 0), train.stops.map { it.stopMin })
        // The run window covers the requested day through six days later, seven days in all, so
        // the expected text moves with the day the test runs.
        assertEquals("${date.format(DateTimeFormatter.ISO_LOCAL_DATE)} ~ ${date.plusDays(6).format(DateTimeFormatter.ISO_LOCAL_DATE)}（共 7 天）", train.rundays)
    }

    @Test
    fun trainNotRunningThatDayIsNotFound() = runBlocking {
        // G2 runs Monday to Friday only.
        val sunday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        val e = railError { RailGo.train("G2", day(sunday)) }!!
        assertEquals("没找到这个车组号，请核对后再试。", e.message)
        // A train that does not run on the given date is reported with the same message as an
        // unknown code, and its kind is FAIL.
        assertEquals(RailGo.Kind.FAIL, e.kind)
    }

    @Test
    fun stationWithSameCityStationsTrainsAndBigTable() = runBlocking {
        val station = RailGo.station("北京南站")

        assertEquals("北京南", station.name)
        assertEquals("VNP", station.telecode)
        assertEquals("北京局", station.bureau)
        assertEquals(listOf("北京", "北京西", "北京朝阳"), station.sameCity)
        assertTrue(station.trains.toString(), "G1 07:00→11:29" in station.trains)
        assertEquals(listOf("G1", "G2", "G101"), station.big.map { it.no })
        assertEquals("共 3 站", station.bigNote)
    }

    @Test
    fun emuListAndInfo() = runBlocking {
        assertEquals(listOf("CR400BF-5033", "CR400BF-5034"), RailGo.emu("CR400BF").map { it.id })
        // An unknown model yields an empty list rather than a RailError, unlike emuInfo below.
        assertEquals(emptyList<RailGo.EmuCar>(), RailGo.emu("XYZ"))

        val info = RailGo.emuInfo("CR400BF-5033")
        assertEquals("CR400BF-Z", info.subModel)
        assertEquals("中车长客", info.mf)
        assertEquals("北京南动车所", info.depot)

        val e = railError { RailGo.emuInfo("CRH380A-9999") }!!
        assertEquals("没找到这个车组号，请核对后再试。", e.message)
    }

    @Test
    fun atlasModelsAndTheirPhotos() = runBlocking {
        val models = RailGo.atlas("CR400")
        assertEquals(listOf("CR400AF", "CR400BF"), models.map { it.code })
        assertEquals(2, models.first().photos)
        assertTrue(models.first().cover.isNotEmpty())

        // With one photo per page, page 2 holds only the second of the model's two photos, while
        // total still counts both.
        val (total, page) = RailGo.atlasPhotos("CR400AF", page = 2, perPage = 1)
        assertEquals(2, total)
        assertEquals("CR400AF 停靠南京南 · 南京南 · 上海局 · 江南铁路迷 · 2024-08-12", page.single().caption)
        assertTrue(page.single().full.startsWith("https://emu.railgo.example/photos/"))
        // An unknown model returns a total of zero and an empty page instead of throwing.
        assertEquals(0 to emptyList<RailGo.AtlasPhoto>(), RailGo.atlasPhotos("NOPE"))
    }
}
