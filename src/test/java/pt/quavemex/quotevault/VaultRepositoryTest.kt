/*
 * Tests VaultRepository and its DAO against the app's own database file, opened from the
 * application context. save wraps repository.save in a QuoteDraft naming a work and a quote, and
 * search runs the input through searchExpression before the DAO's search and keeps only the texts.
 * The repository is lazy, so the migration test can write a version 1 file before anything opens
 * the database.
 */
package pt.quavemex.quotevault

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Through the database as the app opens it (bundled driver, FTS5 search_index). */
@RunWith(AndroidJUnit4::class)
class VaultRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repository by lazy { VaultRepository(VaultDatabase.open(context)) }
    private val dao get() = repository.dao

    private suspend fun save(text: String, title: String = "Ensaio", author: String = "Saramago", note: String = "", tags: String = "") =
        repository.save(QuoteDraft(title = title, author = author, text = text, note = note, tags = tags))

    private suspend fun search(input: String) = dao.search(searchExpression(input)).map { it.text }

    @Test
    fun sameWorkWrittenDifferentlyIsOneWork() = runBlocking {
        // Title and author differ only in case and spacing, so both saves resolve to one work row.
        save("a", "Ensaio sobre a  Cegueira", "José Saramago")
        save("b", " ensaio SOBRE a cegueira ", "josé  saramago")
        assertEquals(1, dao.exportSources().size)
    }

    @Test
    fun editingAWorkOntoAnothersKeyIsRefused() = runBlocking {
        save("a")
        save("b", "Memorial")
        val memorial = dao.exportSources()[1]
        // Renaming Memorial to another spelling of Ensaio's title and author is refused with
        // false; a key not in use gives true.
        assertFalse(repository.saveSource(memorial, "ENSAIO", "saramago", SourceType.BOOK))
        assertTrue(repository.saveSource(memorial, "Memorial do Convento", "Saramago", SourceType.BOOK))
    }

    @Test
    fun deletingAWorkDeletesItsQuotesAndTheirSearch() = runBlocking {
        save("sabedoria um")
        save("sabedoria dois", "Memorial")
        // The first exported work is Ensaio, saved first; deleting it takes its quote along, and
        // the search no longer finds that quote.
        dao.deleteSource(dao.exportSources()[0].id)
        assertEquals(listOf("sabedoria dois"), dao.exportQuotes().map { it.text })
        assertEquals(listOf("sabedoria dois"), search("sabedoria"))
    }

    @Test
    fun searchFindsWordPrefixesBestFirst() = runBlocking {
        save("um", note = "sabedoria")
        save("dois", tags = "sabedoria")
        save("A sabedoria")
        save("nada")
        // A match in the quote's text ranks above one in its tags, which ranks above one in its
        // note; nada does not match.
        assertEquals(listOf("A sabedoria", "dois", "um"), search("sabed"))
        // Input with nothing but punctuation and spaces gives an empty expression.
        assertEquals("", searchExpression(" ¿?, — ! "))
    }

    @Test
    fun anEditKeepsTheFavouriteAndTheSearchInStep() = runBlocking {
        save("velha")
        // The favourite is set straight on the row; the edit through a draft below has to keep it.
        dao.updateQuote(dao.exportQuotes()[0].copy(isFavorite = true))
        val quote = dao.exportQuotes()[0]
        // The draft carries the original quote and its sourceId instead of a title and author, so
        // the existing row is updated and the old text leaves the search.
        repository.save(QuoteDraft(original = quote, sourceId = quote.sourceId, text = "nova"))
        assertTrue(dao.exportQuotes()[0].isFavorite)
        assertTrue(search("velha").isEmpty())
        assertEquals(listOf("nova"), search("nov"))
    }

    @Test
    fun aVersion1DatabaseOpensAtVersion2WithItsRowsSearchable() = runBlocking {
        // Writes a version 1 schema by hand into the file the app opens, with no search table, and
        // only then lets the repository open it.
        val file = context.getDatabasePath("quotevault.db").apply { parentFile!!.mkdirs() }
        BundledSQLiteDriver().open(file.path).use { db ->
            listOf(
                "CREATE TABLE sources (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, author TEXT NOT NULL, type TEXT NOT NULL, cover_color INTEGER NOT NULL, canonical_key TEXT NOT NULL)",
                "CREATE UNIQUE INDEX index_sources_canonical_key ON sources (canonical_key)",
                "CREATE TABLE quotes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, source_id INTEGER NOT NULL, text TEXT NOT NULL, note TEXT NOT NULL, page INTEGER, tags TEXT NOT NULL, created_at INTEGER NOT NULL, is_favorite INTEGER NOT NULL, FOREIGN KEY(source_id) REFERENCES sources(id) ON DELETE CASCADE)",
                "CREATE INDEX index_quotes_source_id ON quotes (source_id)",
                "PRAGMA user_version = 1",
            ).forEach(db::execSQL)
            db.insert("INSERT INTO sources VALUES (?, ?, ?, ?, ?, ?)", 1, "Ensaio", "Saramago", "BOOK", 0, "k")
            // Values are bound in column order; the page is written as NULL in the SQL itself.
            db.insert("INSERT INTO quotes VALUES (?, ?, ?, ?, NULL, ?, ?, ?)", 1, 1, "A sabedoria", "", "", 0, 0)
        }
        // Opening upgrades the file to version 2: its rows survive, and the old quote is found by
        // prefix search.
        assertEquals("Ensaio", dao.exportSources().single().title)
        assertEquals(listOf("A sabedoria"), search("sabed"))
    }

    /**
     * Binds each String as text and anything else as an Int widened to Long, at 1-based positions,
     * then runs the statement once.
     */
    private fun SQLiteConnection.insert(sql: String, vararg values: Any) = prepare(sql).use { s ->
        values.forEachIndexed { i, v -> if (v is String) s.bindText(i + 1, v) else s.bindLong(i + 1, (v as Int).toLong()) }
        s.step()
    }
}
