/*
 * Holds the app's screen state as state flows: a navigation value that carries an optional quote
 * draft, filters, a busy flag and a user message, plus database-backed lists of sources and
 * quotes. UI actions either rewrite the navigation value directly or go through work, which runs
 * one operation at a time, sets a Portuguese success or error message and then clears busy. Search
 * results are derived again from the debounced query and the quote list. The top-level functions
 * pick the day's quote from a random generator seeded by the date and let a shuffled pick override
 * it.
 */
package pt.quavemex.quotevault

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

class VaultViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The database is opened once per view model, and every flow and write below goes through this
     * repository or its dao.
     */
    private val database = VaultDatabase.open(application)
    private val repository = VaultRepository(database)

    /**
     * A single value describes the current screen, and the draft lives inside it, so moving to the
     * scanner or handwriting screen and back keeps unsaved edits.
     */
    internal val navigation = MutableStateFlow(Navigation())
    val libraryMode = MutableStateFlow(false)
    val query = MutableStateFlow("")
    val authorFilter = MutableStateFlow<String?>(null)
    val tagFilter = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)
    /**
     * Set to today when the view model is created, and used as the seed day for the daily quote.
     */
    val day = MutableStateFlow(LocalDate.now())
    /** The quote that Shuffle shows in the highlight card instead of the day's; null shows the day's. */
    val shuffled = MutableStateFlow<Long?>(null)

    /**
     * WhileSubscribed with no timeout stops collecting the dao flow when the last collector
     * leaves, and the value is an empty list until the first emission.
     */
    val sources: StateFlow<List<Source>> =
        repository.dao.watchSources().stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())
    val quotes: StateFlow<List<Quote>> =
        repository.dao.watchQuotes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())
    // Re-runs the search when the query settles or the stored quotes change.
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    val search: StateFlow<SearchResult> = query.debounce(100).combine(quotes) { text, _ -> text }
        .mapLatest { text ->
            val pattern = searchExpression(text)
            // A blank expression yields null results rather than an empty list, so "no search"
            // stays distinct from "no matches".
            SearchResult(text, pattern.takeIf(String::isNotEmpty)?.let { repository.dao.search(it) })
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), SearchResult("", null))

    /**
     * With quote ids 1, 2 and 3 and id 2 shown, the pick comes from 1 and 3. With only quote 5,
     * the filter is empty and 5 stays. With no quotes, shown is null and so is shuffled.
     */
    fun shuffle() {
        val shown = highlightQuote(quotes.value, day.value, shuffled.value)?.id
        // Another quote than the one shown, unless it is the only one.
        shuffled.value = quotes.value.filter { it.id != shown }.randomOrNull()?.id ?: shown
    }
    fun goHome() { navigation.value = Navigation() }
    fun showSource(id: Long) { navigation.value = Navigation(Destination.SOURCE, id) }
    /**
     * Keeps the current sourceId so back returns to that source. An existing quote fills the draft
     * for editing, and otherwise only the source and the given text do. SourceType.valueOf throws
     * if the stored type string names no enum constant.
     */
    fun edit(original: Quote? = null, source: Source? = null, text: String = "") {
        val returnSource = navigation.value.sourceId
        navigation.value = Navigation(Destination.EDITOR, returnSource, QuoteDraft(
            original = original,
            sourceId = source?.id,
            title = source?.title.orEmpty(),
            author = source?.author.orEmpty(),
            type = source?.let { SourceType.valueOf(it.type) } ?: SourceType.BOOK,
            text = original?.text ?: text,
            note = original?.note.orEmpty(),
            page = original?.page?.toString().orEmpty(),
            tags = original?.tagList?.joinToString(", ").orEmpty(),
            handwrittenNote = original?.handwrittenNote,
        ))
    }
    fun changeDraft(draft: QuoteDraft) {
        navigation.value = navigation.value.copy(draft = draft)
    }
    fun showHandwriting() { navigation.value = navigation.value.copy(destination = Destination.HANDWRITING) }
    /**
     * Does nothing when no draft is open. The strokes are stored in the draft only in their
     * encoded form.
     */
    fun changeHandwriting(strokes: List<List<InkPoint>>) {
        val current = navigation.value
        val draft = current.draft ?: return
        navigation.value = current.copy(draft = draft.copy(handwrittenNote = InkNoteCodec.encode(strokes)))
    }
    fun scan() { navigation.value = navigation.value.copy(destination = Destination.SCANNER) }
    /**
     * Without a draft, this opens a new draft on the current source. With one, it appends the scan
     * after a blank line, skipping blank parts, so "A" plus "B" becomes "A\n\nB". The
     * 8,000-character cap is applied after merging.
     */
    fun scanned(text: String) {
        val current = navigation.value
        val draft = current.draft
        if (draft == null) {
            if (text.length > 8_000) message.value = "O texto atingiu o limite de 8 000 caracteres."
            val source = sources.value.find { it.id == current.sourceId }
            edit(source = source, text = text.take(8_000))
            return
        }
        val merged = listOf(draft.text, text).filter(String::isNotBlank).joinToString("\n\n")
        val limited = merged.take(8_000)
        if (merged.length > 8_000) message.value = "O texto atingiu o limite de 8 000 caracteres."
        navigation.value = current.copy(
            destination = Destination.EDITOR,
            draft = draft.copy(text = limited),
        )
    }
    fun showCard(quote: Quote) { navigation.value = navigation.value.copy(destination = Destination.CARD, cardQuoteId = quote.id) }
    /**
     * The order of cases matters. The scanner returns to the editor only when a draft exists, and
     * otherwise falls through to the source or home. An editor or card opened from a source
     * returns to that source.
     */
    fun back() {
        val current = navigation.value
        navigation.value = when {
            current.destination == Destination.HANDWRITING -> current.copy(destination = Destination.EDITOR)
            current.destination == Destination.SCANNER && current.draft != null ->
                current.copy(destination = Destination.EDITOR)
            current.destination == Destination.SOURCE -> Navigation()
            current.sourceId != null -> Navigation(Destination.SOURCE, current.sourceId)
            else -> Navigation()
        }
    }

    /**
     * back runs only after a successful save. If save throws, the editor stays open with the draft
     * and the error message is shown.
     */
    fun save(draft: QuoteDraft) = work("Não foi possível guardar a citação.") {
        repository.save(draft)
        back()
        message.value = "Citação guardada."
    }
    fun deleteQuote(quote: Quote) = work("Não foi possível eliminar a citação.") {
        repository.dao.deleteQuote(quote.id)
        back()
        message.value = "Citação eliminada."
    }
    /**
     * saveSource returns false for a duplicate title, author and type, and the message reports
     * which case happened.
     */
    fun saveSource(source: Source, title: String, author: String, type: SourceType) = work("Não foi possível guardar a obra.") {
        val saved = repository.saveSource(source, title, author, type)
        message.value = if (saved) "Obra atualizada." else "Já existe uma obra com este título, autor e tipo."
    }
    fun deleteSource(source: Source) = work("Não foi possível eliminar a obra.") {
        repository.dao.deleteSource(source.id)
        goHome()
        message.value = "Obra eliminada."
    }
    /**
     * With a sourceId, the snapshot keeps only that source and its quotes. The file is written off
     * the main thread.
     */
    fun export(format: ExportFormat, sourceId: Long? = null) = work("Não foi possível criar o ficheiro em Downloads.") {
        val snapshot = repository.snapshot().let {
            if (sourceId == null) it
            else ArchiveSnapshot(
                it.sources.filter { source -> source.id == sourceId },
                it.quotesBySource.filterKeys { id -> id == sourceId },
            )
        }
        val name = withContext(Dispatchers.IO) { exportArchive(getApplication(), snapshot, format) }
        message.value = "Guardado em Downloads / QuoteVault: $name"
    }
    /**
     * done runs back in viewModelScope after the IO write, before the success message is set.
     */
    fun saveCard(quote: Quote, source: Source, paper: Paper, done: (Uri) -> Unit) = work("Não foi possível guardar o cartão na galeria.") {
        val uri = withContext(Dispatchers.IO) { saveQuoteCard(getApplication(), quote, source, paper) }
        done(uri)
        message.value = "Cartão guardado na galeria."
    }

    /**
     * busy is set before launching, so a second call during a running operation is dropped, not
     * queued. Cancellation is rethrown so it isn't shown as an error, and finally clears busy on
     * every path.
     */
    private fun work(error: String, operation: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            try {
                operation()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                message.value = error
            } finally {
                busy.value = false
            }
        }
    }
}

/**
 * Returns the same quote for the same day as long as the pool is unchanged, because the generator
 * is seeded with the epoch day.
 */
fun dailyQuote(quotes: List<Quote>, day: LocalDate): Quote? {
    if (quotes.isEmpty()) return null
    val todayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Quotes whose createdAt, in epoch milliseconds, falls on or after midnight of that day are
    // left out so that additions don't change the day's pick. The full list is used only if every
    // quote is that new.
    val pool = quotes.filter { it.createdAt < todayStart }.ifEmpty { quotes }
    return pool[Random(day.toEpochDay()).nextInt(pool.size)]
}

/** The highlight card's quote: Shuffle's pick while it exists, else the day's. */
fun highlightQuote(quotes: List<Quote>, day: LocalDate, shuffled: Long?): Quote? =
    quotes.find { it.id == shuffled } ?: dailyQuote(quotes, day)
