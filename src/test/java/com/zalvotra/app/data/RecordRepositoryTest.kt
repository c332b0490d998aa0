/*
 * Builds a RecordRepository over the records DAO of JddDatabase and clears it before each test.
 * The tests then check saving, lookup, deletion, merging an edit, JSON export and import, and the
 * sample tickets. Import outcomes are compared as whole ImportResult values. Rejected text is
 * checked by its error message and leaves the store empty.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordRepositoryTest {
    private lateinit var repo: RecordRepository

    @Before
    fun setUp() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        repo = RecordRepository(JddDatabase.get(context).records())
        repo.clear()
    }

    @Test
    fun savesReadsAndDeletesRecords() = runBlocking {
        repo.save(TicketRecord(id = "a", kind = "火车", train = "G1", from = "北京南", to = "上海虹桥", date = "2024-05-01"))
        repo.save(TicketRecord(id = "b", kind = "航班", train = "MU5137", date = "2024-06-01"))

        // b is listed ahead of a, the reverse of the order in which they were saved.
        assertEquals(listOf("b", "a"), repo.records.first().map { it.id })
        val a = repo.byId("a")!!
        assertEquals("北京南", a.from)
        // save fills in both timestamps even though neither record set them.
        assertTrue(a.createdAt != null && a.updatedAt != null)

        repo.delete("a")
        assertNull(repo.byId("a"))
        repo.clear()
        assertEquals(emptyList<TicketRecord>(), repo.all())
    }

    @Test
    fun mergeForEditKeepsFieldsTheFormLeavesBlank() {
        val original = TicketRecord(id = "a", kind = "火车", train = "G1", note = "旧", seat = "05A", createdAt = 1L)
        val form = TicketRecord(id = "other", kind = "火车", train = " ", note = "新", createdAt = 9L)

        // The merged record keeps the original's id and createdAt. The form's blank train (one
        // space) and its null seat keep the old values, while its non-blank note replaces "旧".
        val merged = RecordRepository.mergeForEdit(original, form)

        assertEquals("a", merged.id)
        assertEquals("G1", merged.train)
        assertEquals("05A", merged.seat)
        assertEquals("新", merged.note)
        assertEquals(1L, merged.createdAt)
    }

    @Test
    fun exportedBackupPreviewsAndImportsBack() = runBlocking {
        repo.save(TicketRecord(id = "a", kind = "火车", from = "北京南", to = "上海虹桥", date = "2024-05-01",
            price = 553.0, adjust = """{"x":1.5}""", sample = false))
        repo.save(TicketRecord(id = "b", kind = "电影", title = "星际穿越", date = "2024-06-01", dep = "19:30", count = 2))
        // "1.0" is the version string handed to exportJson.
        val text = repo.exportJson("1.0")

        assertEquals(2, repo.previewCount(text))
        repo.clear()
        val result = repo.importJson(text)

        // Fields such as price, adjust and sample survive the round trip through export and
        // import, as the asserts below check.
        assertEquals(ImportResult(2, null, 2, 0), result)
        val a = repo.byId("a")!!
        assertEquals(553.0, a.price!!, 0.0)
        assertEquals("""{"x":1.5}""", a.adjust)
        assertEquals(false, a.sample)
        assertEquals(2, repo.byId("b")!!.count)
    }

    @Test
    fun identicalRecordsWithoutIdsAreBothImportedUnderStableIds() = runBlocking {
        // The same train twice on one day, e.g. two passengers' tickets.
        val one = """{"kind":"火车","train":"G1","date":"2024-05-01","from":"北京南","to":"上海虹桥","dep":"08:00"}"""
        // The first import writes both identical rows. Re-importing them moves the last two counts
        // from 2, 0 to 0, 2 while the total stays at 2, so the same two ids are derived again
        // instead of two fresh ones.
        assertEquals(ImportResult(2, null, 2, 0), repo.importJson("[$one,$one]"))
        assertEquals(ImportResult(2, null, 0, 2), repo.importJson("[$one,$one]"))
        assertEquals(2, repo.all().size)
    }

    @Test
    fun importRejectsTextThatHoldsNoRecords() = runBlocking {
        // A byte order mark followed only by spaces counts as empty text.
        assertEquals("文件是空的", repo.importJson("\uFEFF  ").error)
        // A JSON object that holds no records is rejected as not being a backup.
        assertEquals("不是有效的 TraceDot 备份", repo.importJson("{\"hello\":1}").error)
        // One core field is not enough to count as a record.
        assertEquals("备份里的记录都无法识别", repo.importJson("""[{"from":"北京"}]""").error)
        assertEquals(0, repo.all().size)
    }

    @Test
    fun sampleTicketsAreSavedAsSamples() = runBlocking {
        val samples = SampleTickets.build()
        samples.forEach { repo.save(it) }

        val stored = repo.all()
        assertEquals(samples.size, stored.size)
        // Every built sample is stored with sample set to true.
        assertTrue(stored.all { it.sample == true })
        val rail = repo.byId("smp-rail-0")!!
        assertEquals("G101", rail.train)
        assertEquals("北京南", rail.from)
        assertEquals("12A", rail.seat)
        assertEquals("blue", rail.faceStyle)
        // Every concert session is a real date.
        stored.mapNotNull { it.session }.forEach { LocalDate.parse(it.substringBefore(" ")) }
    }
}
