package pt.quavemex.quotevault

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreStandIn

/** Exports and the quote card, run from the start; their files are read back from the media store stand-in's folder. */
@RunWith(AndroidJUnit4::class)
class ExportTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val model get() = app.activity.model
    private val downloads = File(MediaStoreStandIn.root, "Download/QuoteVault")
    private val pictures = File(MediaStoreStandIn.root, "Pictures/QuoteVault")

    @Before
    fun twoWorks() {
        downloads.deleteRecursively(); pictures.deleteRecursively()
        app.activity.unlocked = true
        val ink = InkNoteCodec.encode(listOf(listOf(InkPoint(0f, 1f, 1f), InkPoint(1f, 0f, 0f))))
        work { model.save(QuoteDraft(title = "Os Maias", author = "Eça de Queirós", text = "Primeira [frase]", note = "Lida", page = "12", tags = "Ironia, lisboa", handwrittenNote = ink)) }
        work { model.save(QuoteDraft(title = "Mensagem", author = "Fernando Pessoa", type = SourceType.ARTICLE, text = "Segunda")) }
        // Its snackbar would cover the card's button.
        app.waitUntil(20_000) { model.message.value == null }
    }

    // Robolectric runs the test on the main thread; the work is done once busy clears.
    private fun work(action: () -> Unit) {
        action()
        app.waitUntil(20_000) { !model.busy.value }
    }
    private fun click(text: String) = work { app.onNodeWithText(text).performClick() }
    private fun scrollTo(text: String) = app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))

    /** Runs a menu item and reads the one file it left, which the message names. */
    private fun export(item: String): String {
        app.onNodeWithContentDescription("Menu").performClick()
        click(item)
        val file = downloads.listFiles()!!.single()
        app.onNodeWithText("Guardado em Downloads / QuoteVault: ${file.name}").assertExists()
        return file.readText().also { file.delete() }
    }

    @Test
    fun exportsAllWorks() {
        val markdown = export("Export Markdown")
        listOf("## Eça de Queirós", "### Os Maias", "Livro", "> Primeira \\[frase\\]", "Página 12", "Etiquetas · ironia, lisboa", "**Nota pessoal**\n\nLida",
            "## Fernando Pessoa", "### Mensagem", "Artigo", "> Segunda").forEach { assertTrue(it, it in markdown) }
        val sources = JSONObject(export("Export JSON")).getJSONArray("sources")
        assertEquals(2, sources.length())
        val quote = sources.getJSONObject(0).getJSONArray("quotes").getJSONObject(0)
        assertEquals("Primeira [frase] Lida 12 [\"ironia\",\"lisboa\"]", "${quote["quote_text"]} ${quote["personal_note"]} ${quote["page_number"]} ${quote["tags"]}")
        assertEquals("[[[0,1,1],[1,0,0]]]", quote.getJSONArray("handwritten_note").toString())
        assertEquals("Segunda", sources.getJSONObject(1).getJSONArray("quotes").getJSONObject(0)["quote_text"])
    }

    @Test
    fun exportsOneWorkFromItsScreen() {
        app.onNodeWithText("Biblioteca").performClick()
        scrollTo("Mensagem")
        app.onNodeWithText("Mensagem").performClick()
        val sources = JSONObject(export("Export JSON")).getJSONArray("sources")
        assertEquals(1, sources.length())
        assertEquals("Mensagem", sources.getJSONObject(0)["title"])
        assertTrue("Maias" !in export("Export Markdown"))
    }

    @Test
    fun savesTheCardAndSharesIt() {
        scrollTo("Cartão")
        app.onAllNodesWithText("Cartão")[0].performClick()
        app.onNodeWithText("Guardar na galeria").performScrollTo()
        click("Guardar na galeria")
        val card = pictures.listFiles()!!.single()
        assertTrue(card.name.endsWith(".png") && card.readBytes().copyOf(4).contentEquals(byteArrayOf(-119, 80, 78, 71)))
        val chooser = shadowOf(app.activity).nextStartedActivity
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared Uri opens the saved file.
        assertTrue(app.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(card.readBytes()))
    }

    @Test
    fun failingWriteRemovesItsEntry() {
        // A file where the folder should be makes the write fail.
        downloads.parentFile!!.mkdirs()
        downloads.writeText("obstacle")
        app.onNodeWithContentDescription("Menu").performClick()
        click("Export JSON")
        app.onNodeWithText("Não foi possível criar o ficheiro em Downloads.").assertExists()
        // publish removed the entry it had inserted.
        val deleted = shadowOf(app.activity.contentResolver).deletedUris.single()
        assertTrue("$deleted", deleted.toString().startsWith("content://media/external/downloads/"))
    }
}
