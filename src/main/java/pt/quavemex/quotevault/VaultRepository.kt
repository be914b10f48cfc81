/*
 * Stores quotes and sources in the Room database and reads them back as an archive snapshot, with
 * every public call inside one immediate transaction on the writer connection. A quote and any
 * source it creates commit together or not at all.
 */
package pt.quavemex.quotevault

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import java.text.Normalizer

class VaultRepository(private val database: VaultDatabase) {
    val dao = database.dao()

    // On the bundled driver room-ktx's withTransaction has no open helper to run on; this is its equivalent.
    private suspend fun <T> transaction(block: suspend () -> T): T =
        database.useWriterConnection { it.immediateTransaction { block() } }

    suspend fun save(draft: QuoteDraft): Unit = transaction {
        // A draft without a source id gets a new source; an insert result of -1 falls back to the
        // row already stored under the same key, and checkNotNull throws if there is none.
        val sourceId = draft.sourceId ?: run {
            val source = newSource(draft.title, draft.author, draft.type)
            dao.insertSource(source).takeIf { it != -1L } ?: checkNotNull(dao.sourceId(source.key))
        }
        val quote = Quote(
            id = draft.original?.id ?: 0L,
            sourceId = sourceId,
            text = Normalizer.normalize(draft.text.trim(), Normalizer.Form.NFC),
            note = Normalizer.normalize(draft.note.trim(), Normalizer.Form.NFC),
            page = draft.page.toIntOrNull(),
            tags = canonicalTags(draft.tags).joinToString("\n"),
            createdAt = draft.original?.createdAt ?: System.currentTimeMillis(),
            handwrittenNote = draft.handwrittenNote,
            isFavorite = draft.original?.isFavorite ?: false
        )
        // An edit must update exactly one row, or check throws and the whole transaction is rolled
        // back.
        if (draft.original == null) dao.insertQuote(quote) else check(dao.updateQuote(quote) == 1)
    }

    suspend fun saveSource(source: Source, title: String, author: String, type: SourceType): Boolean =
        transaction {
            val draft = newSource(title, author, type).copy(id = source.id, coverColor = source.coverColor)
            val duplicate = dao.sourceId(draft.key)
            // Refuse the change when another source already uses the same key
            (duplicate == null || duplicate == source.id) && dao.updateSource(draft) == 1
        }

    /**
     * Both exports read in one transaction, so the sources and quotes match.
     */
    suspend fun snapshot(): ArchiveSnapshot = transaction {
        val sources = dao.exportSources()
        ArchiveSnapshot(sources, dao.exportQuotes().groupBy { it.sourceId })
    }
}
