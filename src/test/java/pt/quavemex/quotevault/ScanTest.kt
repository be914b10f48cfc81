package pt.quavemex.quotevault

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Scan from a new quote's editor, the camera's frames taken from a page drawn here. */
@RunWith(AndroidJUnit4::class)
class ScanTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun capture(vararg lines: String) {
        // Drawn with java.awt: Robolectric's own graphics draw no text.
        val page = BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB)
        page.createGraphics().run {
            color = Color.WHITE
            fillRect(0, 0, 1280, 960)
            color = Color.BLACK
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            font = Font(Font.SERIF, Font.PLAIN, 52)
            // Line i is drawn with its baseline at 160 + 88i, so an empty string leaves a blank
            // gap between the lines around it.
            lines.forEachIndexed { i, line -> drawString(line, 80, 160 + i * 88) }
        }
        val file = File.createTempFile("page", ".png").apply { deleteOnExit() }
        ImageIO.write(page, "png", file)
        System.setProperty("quotevault.camera.picture", file.path)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.runOnUiThread { app.activity.unlocked = true }
        app.onNodeWithText("New quote").performClick()
        app.onNodeWithText("Digitalizar").performScrollTo().performClick()
        app.onNodeWithText("Capturar").performClick()
    }

    /**
     * Counts every matching node instead of asserting one, so the wait does not fail while the
     * text is still absent.
     */
    private fun waitFor(text: String) = app.waitUntil(30_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun scansTwoParagraphsIntoTheDraft() {
        capture("A leitura abre portas que a", "vida ainda não mostrou a nin-", "guém com tanta clareza.", "", "Quem guarda citações guarda", "também a memória dos dias.")
        waitFor("Usar texto")
        app.onNodeWithText("Usar texto").performClick()
        // The hyphenated nin- and guém are joined into one word, the other line breaks in a
        // paragraph become spaces, and the gap between paragraphs becomes a blank line.
        waitFor("A leitura abre portas que a vida ainda não mostrou a ninguém com tanta clareza.\n\nQuem guarda citações guarda também a memória dos dias.")
        // Still on the new quote's editor after Usar texto.
        app.onNodeWithText("Nova citação").assertExists()
    }

    @Test
    fun blankPageFindsNoText() {
        // No lines, so a plain white page.
        capture()
        waitFor("Não foi detetado texto. Aproxime a página e confirme a focagem.")
    }
}
