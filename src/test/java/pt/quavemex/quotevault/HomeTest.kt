/*
 * Drives MainActivity through the Compose test rule with the lock already lifted, mixing UI
 * actions with direct calls on the activity's view model and checks of its state flows. Most tests
 * seed quotes through save, which calls the model and then waits for the quote to appear, because
 * saving finishes after the call returns and later lookups would otherwise race it. The navigation
 * property reads the model's current Navigation on each access, so an assert sees the state left
 * by the click before it. Handwriting is fed as raw MotionEvents sent into the InkPadView found in
 * the window's view tree.
 */
package pt.quavemex.quotevault

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The home, library, editor, work, handwriting and back jobs, run in the app behind the lock. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    /**
     * The rule launches MainActivity before each test; model and navigation are getters, so each
     * access reads the live activity and its current state rather than a copy taken at
     * construction.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val model get() = app.activity.model
    private val navigation get() = model.navigation.value

    /**
     * Runs before each test on the UI thread and sets the unlocked flag, so the tests reach the
     * home without settling a biometric prompt.
     */
    @Before fun unlock() = app.runOnUiThread { app.activity.unlocked = true }

    private fun text(value: String) = app.onNodeWithText(value)
    /**
     * Polls check for up to 5 000 ms; if it never turns true, waitUntil throws and the test fails
     * with a timeout.
     */
    private fun until(check: () -> Boolean) = app.waitUntil(5_000, check)
    /**
     * onNode needs exactly one match, so two editable fields whose text both matched label would
     * fail the lookup instead of typing into either.
     */
    private fun type(label: String, value: String) = app.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    /**
     * Saves through the model rather than the UI, then waits for busy to clear and for a quote
     * with this text to show up, so the next step already finds it in model.quotes.
     */
    private fun save(title: String, author: String, text: String, tags: String = "") {
        model.save(QuoteDraft(title = title, author = author, text = text, tags = tags))
        until { !model.busy.value && model.quotes.value.any { it.text == text } }
    }
    private fun dao() = VaultDatabase.open(app.activity).dao()

    @Test
    fun homeListsFavouritesFirstWithHighlightAndCount() {
        // Checked before any save, while the vault is still empty.
        text("A primeira citação").assertExists()
        save("Ensaio", "Ana", "Primeira")
        save("Ensaio", "Ana", "Segunda")
        val source = model.sources.value.single()
        // Written straight through the DAO with isFavorite set; it uses the saved work's id, so
        // the library below still counts 1 obra.
        runBlocking { dao().insertQuote(Quote(sourceId = source.id, text = "Favorita", note = "", page = null, tags = "", isFavorite = true)) }
        until { model.quotes.value.size == 3 }
        // Expected order: the favourite first, then the others newest first, so Segunda, saved
        // later, comes before Primeira.
        assertEquals(listOf("Favorita", "Segunda", "Primeira"), model.quotes.value.map { it.text })
        text("3 citações").assertExists()
        text("Destaque do dia").assertExists()
        text("Biblioteca").performClick()
        text("1 obra").assertExists()
        text("Ensaio").performClick()
        // Clicking a work in the library opens SOURCE with that work's id.
        assertEquals(Navigation(Destination.SOURCE, source.id), navigation)
        text("Primeira").assertExists()
    }

    @Test
    fun resumeRefreshesTheDayAndShuffleShowsAnotherQuote() {
        // Sets the model's day to a past day, then moves the activity to STARTED and back to
        // RESUMED; the test expects that resume to reset day to today.
        model.day.value = LocalDate.of(2000, 1, 1)
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until { model.day.value == LocalDate.now() }
        save("A", "Ana", "Um")
        save("B", "Rui", "Dois")
        // dailyQuote is the pure pick also checked in RulesTest; with only two quotes, Shuffle has
        // to land on the other one's id.
        val shown = dailyQuote(model.quotes.value, model.day.value)!!.id
        text("Shuffle").performClick()
        assertNotEquals(shown, model.shuffled.value)
    }

    @Test
    fun searchFindsByPrefixAndTheClearButtonEndsIt() {
        save("A", "Ana", "A sabedoria dos dias")
        save("B", "Rui", "Outra coisa")
        // A term that matches nothing gives an empty list rather than null, and the screen shows
        // Sem resultados.
        type("Search", "zzz")
        until { model.search.value.quotes?.isEmpty() == true }
        text("Sem resultados").assertExists()
        // The field now holds zzz, so it is found by that text and replaced with a prefix of a
        // word in the first quote.
        app.onNode(hasSetTextAction() and hasText("zzz")).performTextReplacement("sabed")
        until { model.search.value.quotes?.size == 1 }
        text("1 citação").assertExists()
        // The clickable node inside the search field is taken as its clear button; clearing turns
        // the result back to null, which brings back the full count.
        app.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction())).performClick()
        until { model.search.value.quotes == null }
        text("2 citações").assertExists()
    }

    @Test
    fun authorAndTagChipsNarrowAndClear() {
        save("A", "Ana", "Um", "vida")
        save("B", "Rui", "Dois", "mar")
        // Tapping the Author chip narrows the list to one quote and sets the model's author filter
        // to Ana.
        text("Author").performClick()
        text("1 citação").assertExists()
        assertEquals("Ana", model.authorFilter.value)
        // The Ana chip is tapped before the tag chip; tapping mar twice first sets the tag filter
        // and then clears it, back to both quotes.
        text("Ana").performClick()
        text("mar").performClick()
        assertEquals("mar", model.tagFilter.value)
        text("1 citação").assertExists()
        text("mar").performClick()
        text("2 citações").assertExists()
    }

    @Test
    fun newQuoteIsSavedEditedAndDeleted() {
        text("New quote").performClick()
        // The empty fields are found by their labels.
        type("Obra", "O Livro")
        type("Autor", "Ana")
        text("Artigo").performClick()
        type("Citação", "Saber é poder")
        // The page 1a2 is stored as 12, with the non-digits dropped; the tags #Vida, vida; Mar
        // come out as vida and mar joined by a newline, lower-cased, without the #, split on both
        // comma and semicolon and with the duplicate removed.
        type("Página", "1a2")
        type("Etiquetas (separadas por vírgulas)", "#Vida, vida; Mar")
        text("Guardar").performClick()
        until { model.quotes.value.isNotEmpty() }
        val quote = model.quotes.value.single()
        assertEquals(listOf(12, "vida\nmar", "ARTICLE"), listOf(quote.page, quote.tags, model.sources.value.single().type))
        // After saving, navigation is back at the default, the home.
        assertEquals(Navigation(), navigation)
        // Tapping the quote opens it for editing; since single() still finds one quote after the
        // note is saved, the edit updated the same row.
        text("Saber é poder").performClick()
        type("Nota", "lida")
        text("Guardar").performClick()
        until { model.quotes.value.single().note == "lida" }
        text("Saber é poder").performClick()
        // Eliminar lies below what is visible, so the scrollable editor is scrolled until it is on
        // screen.
        app.onNode(hasScrollAction()).performScrollToNode(hasText("Eliminar"))
        text("Eliminar").performClick()
        until { model.quotes.value.isEmpty() }
    }

    @Test
    fun workIsEditedRefusedOnATakenKeyAndDeleted() {
        save("Mar", "Ana", "Um")
        save("Terra", "Ana", "Dois")
        text("Biblioteca").performClick()
        text("Mar").performClick()
        // Opens the work's menu, picks Edit and replaces the title field, found by its current
        // text.
        fun rename(from: String, to: String) {
            app.onNodeWithContentDescription("Menu").performClick()
            text("Edit").performClick()
            app.onNode(hasSetTextAction() and hasText(from)).performTextReplacement(to)
            text("Guardar").performClick()
        }
        rename("Mar", "Alto Mar")
        until { model.sources.value.any { it.title == "Alto Mar" } }
        app.onNodeWithContentDescription("Voltar").performClick()
        text("Terra").performClick()
        app.onNodeWithContentDescription("Menu").performClick()
        text("Edit").performClick()
        // Backing out of Terra's edit form and opening Terra again has to show the work without
        // the form's Título field.
        app.onNodeWithContentDescription("Voltar").performClick()
        text("Terra").performClick()
        text("Título").assertDoesNotExist()
        // alto  mar differs from Alto Mar only in case and spacing, so it falls on the same
        // canonical key; the model refuses the change and reports the clash.
        rename("Terra", "alto  mar")
        until { model.message.value == "Já existe uma obra com este título, autor e tipo." }
        app.onNodeWithContentDescription("Menu").performClick()
        text("Delete").performClick()
        // Deleting Terra removes it and its one quote, leaves the renamed work with its quote, and
        // returns navigation to the home.
        until { model.sources.value.size == 1 && model.quotes.value.size == 1 }
        assertEquals(Navigation(), navigation)
    }

    @Test
    fun handwritingIsDrawnUndoneClearedAndKeptWithTheQuote() {
        text("New quote").performClick()
        text("Nota manuscrita").performClick()
        // Walks the view tree depth first and returns the first InkPadView found, or null if there
        // is none.
        fun pad(view: View): InkPadView? = view as? InkPadView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { pad(group.getChildAt(it)) } }
        // Waits for idle, then on the UI thread sends one pointer's down, move and up across the
        // pad's vertical middle, at 40, 50 and 60 percent of its width, marked with tool as its
        // tool type.
        fun stroke(tool: Int) = app.waitForIdle().also { app.runOnUiThread {
            val view = pad(app.activity.window.decorView)!!
            val properties = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool })
            listOf(MotionEvent.ACTION_DOWN to 0.4f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.6f).forEach { (action, x) ->
                val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = view.width * x; y = view.height / 2f; pressure = 0.5f })
                // The explicit pointer properties carry the tool type the pad is meant to see;
                // each point has pressure 0.5.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            }
        } }
        // Counts strokes by decoding the draft's encoded note, so the checks see what would be
        // saved, not just what is drawn.
        fun strokes() = InkNoteCodec.decode(navigation.draft?.handwrittenNote).size
        // The finger stroke leaves Desfazer disabled, so at first only the stylus draws; after
        // Dedo is tapped a finger draws too, which makes 2 strokes.
        stroke(MotionEvent.TOOL_TYPE_FINGER)
        text("Desfazer").assertIsNotEnabled()
        stroke(MotionEvent.TOOL_TYPE_STYLUS)
        text("Dedo").performClick()
        stroke(MotionEvent.TOOL_TYPE_FINGER)
        assertEquals(2, strokes())
        text("Desfazer").performClick()
        assertEquals(1, strokes())
        // Limpar asks for confirmation, and the second node with that text is the confirming
        // button.
        text("Limpar").performClick()
        app.onAllNodesWithText("Limpar")[1].performClick()
        assertEquals(0, strokes())
        stroke(MotionEvent.TOOL_TYPE_STYLUS)
        // Concluído returns to the editor with the one stylus stroke kept in the draft.
        text("Concluído").performClick()
        assertEquals(Destination.EDITOR, navigation.destination)
        type("Obra", "Diário")
        type("Citação", "Escrito à mão")
        text("Guardar").performClick()
        until { model.quotes.value.isNotEmpty() }
        text("Escrito à mão").performClick()
        // Reopening the saved quote shows the note marker, and its draft decodes to the same
        // single stroke.
        text("Nota manuscrita ✓").assertExists()
        assertEquals(1, strokes())
    }

    @Test
    fun systemBackFollowsTheModel() {
        save("Mar", "Ana", "Um")
        val quote = model.quotes.value.single()
        // Opens the work, then the quote from it, then its handwriting, so the back presses below
        // should pass through the editor, the work and the home in that order.
        app.runOnUiThread { model.showSource(quote.sourceId) }
        text("Um").performClick()
        text("Nota manuscrita").performClick()
        // System back goes through the activity's dispatcher; each press has to land on the next
        // destination in the list.
        val back = { app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() } }
        listOf(Destination.EDITOR, Destination.SOURCE, Destination.HOME).forEach { expected ->
            back()
            assertEquals(expected, navigation.destination)
        }
    }
}
