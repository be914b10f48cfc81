/*
 * Checks a VaultViewModel built straight from the application context, with no activity, and the
 * plain functions the app's jobs rest on. The navigation tests call the model's methods in order
 * and read its Navigation after each back. The other tests fix values: the character limit on
 * scanned text, how the day's pick leaves out quotes created that day, which ink-note inputs
 * decode to nothing, and how tags and work keys are normalised.
 */
package pt.quavemex.quotevault

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: back, scan merging, the day's pick, ink notes and canonical keys. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val model = VaultViewModel(ApplicationProvider.getApplicationContext())
    private val navigation get() = model.navigation.value

    @Test
    fun backReturnsToTheEditorThenTheWorkThenHome() {
        // The stack built here is work 7, its editor and the handwriting; after back from the
        // handwriting, a scan followed by back still lands on the editor, so a scan returns to
        // where it was started.
        model.showSource(7)
        model.edit()
        model.showHandwriting()
        model.back()
        model.scan()
        model.back()
        assertEquals(Destination.EDITOR, navigation.destination)
        model.back()
        assertEquals(Navigation(Destination.SOURCE, 7), navigation)
        model.back()
        assertEquals(Navigation(), navigation)
        // A scanner with no draft falls through to the work or home.
        model.scan()
        model.back()
        assertEquals(Navigation(), navigation)
    }

    @Test
    fun scannedTextJoinsTheDraftUpTo8000Characters() {
        // Scanned text with no draft open starts a draft holding it.
        model.scanned("novo")
        assertEquals("novo", navigation.draft?.text)
        model.scan()
        model.scanned("mais")
        assertEquals(Destination.EDITOR, navigation.destination)
        // A second scan is appended after a blank line, and the model returns to the editor.
        assertEquals("novo\n\nmais", navigation.draft?.text)
        // The draft holds 10 characters, so adding 2 for the break and 8 000 more would make 8
        // 012; the result is cut to 8 000 and a message is set.
        model.scanned("x".repeat(8_000))
        assertEquals(8_000, navigation.draft?.text?.length)
        assertEquals("O texto atingiu o limite de 8 000 caracteres.", model.message.value)
    }

    @Test
    fun theDaysPickLeavesOutTodaysQuotesAndStaysAllDay() {
        val day = LocalDate.of(2026, 3, 4)
        // Midnight of the day in the system zone, in epoch milliseconds; the older quotes are
        // created 1 to 5 ms before it and today's exactly at it.
        val start = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val older = (1L..5L).map { Quote(it, 1, "q$it", "", null, "", start - it) }
        val today = Quote(9, 1, "hoje", "", null, "", start)
        // Only the older quotes qualify, and the same list on the same day gives the same pick.
        val pick = dailyQuote(older + today, day)
        assertTrue(pick in older)
        assertEquals(pick, dailyQuote(older + today, day))
        // When today's quotes are all there is, one of them is picked; an empty list gives null.
        assertEquals(today, dailyQuote(listOf(today), day))
        assertNull(dailyQuote(emptyList(), day))
    }

    @Test
    fun inkNotesRoundTripAndBadInputGivesNoStrokes() {
        // Points hold x, y and pressure from 0 to 1; the round trip is checked within 1e-3 for
        // coordinates and 1e-2 for pressure, so the encoding need not keep them exactly.
        val strokes = listOf(listOf(InkPoint(0f, 1f, 1f), InkPoint(0.5f, 0.25f, 0f)), listOf(InkPoint(1f, 0f, 0.2f)))
        val decoded = InkNoteCodec.decode(InkNoteCodec.encode(strokes))
        assertEquals(listOf(2, 1), decoded.map { it.size })
        decoded.flatten().zip(strokes.flatten()).forEach { (read, written) ->
            assertEquals(written.x, read.x, 1e-3f); assertEquals(written.y, read.y, 1e-3f); assertEquals(written.pressure, read.pressure, 1e-2f)
        }
        // No strokes at all encode to null, while a stroke with no points is refused with
        // IllegalArgumentException.
        assertNull(InkNoteCodec.encode(emptyList()))
        assertThrows(IllegalArgumentException::class.java) { InkNoteCodec.encode(listOf(emptyList())) }
        // Base64 of the given bytes, used to feed decode hand-made input.
        fun bytes(vararg values: Int) = Base64.getEncoder().encodeToString(ByteArray(values.size) { values[it].toByte() })
        // Not Base64, another version, a zero count, a cut-off point, a coordinate past 4095.
        listOf(null, "%%", bytes(2, 0, 1, 0, 0, 0, 0, 0), bytes(1, 0, 0), bytes(1, 0, 1, 0, 0), bytes(1, 0, 1, 16, 0, 0, 0, 0))
            .forEach { assertEquals(emptyList<List<InkPoint>>(), InkNoteCodec.decode(it)) }
    }

    @Test
    fun tagsAndWorkKeysAreCanonical() {
        // A leading # is dropped, case is lowered, input splits on comma, semicolon and newline,
        // spaces are trimmed and duplicates go, keeping the first-seen order.
        assertEquals(listOf("fiction", "vida"), canonicalTags("#Fiction, fiction;\n vida"))
        // Thirty tags are cut to the first 24.
        assertEquals(24, canonicalTags((1..30).joinToString(",") { "t$it" }).size)
        // newSource trims the title and collapses its spaces for display, while the key and cover
        // colour ignore case and spacing, so both spellings make one work; the type is part of the
        // key.
        val work = newSource("  O  Livro ", "Ana", SourceType.BOOK)
        val same = newSource("o livro", "ANA", SourceType.BOOK)
        assertEquals("O Livro", work.title)
        assertEquals(listOf(work.key, work.coverColor), listOf(same.key, same.coverColor))
        assertNotEquals(work.key, newSource("o livro", "ANA", SourceType.ARTICLE).key)
        // The title's length keeps "ab" + "c" apart from "a" + "bc".
        assertNotEquals(newSource("ab", "c", SourceType.BOOK).key, newSource("a", "bc", SourceType.BOOK).key)
    }
}
