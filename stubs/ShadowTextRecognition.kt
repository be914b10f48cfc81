// Host side, not the app: stands in for ML Kit's on-device text recognition (an Android-only native
// library). TextRecognition.getClient gives a recognizer that reads the bitmap with Debian's
// tesseract (por+eng) and answers with ML Kit's own Text, its blocks, lines and boxes.
package stubs

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.awt.image.BufferedImage
import java.lang.reflect.Proxy
import java.util.concurrent.ForkJoinPool
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        // Answers only what the app calls: process(InputImage) and close().
        @JvmStatic @Implementation
        fun getClient(options: TextRecognizerOptionsInterface) = Proxy.newProxyInstance(
            TextRecognizer::class.java.classLoader, arrayOf(TextRecognizer::class.java),
        ) { _, method, args ->
            val image = args?.singleOrNull() as? InputImage
            if (method.name == "close") null
            else if (method.name == "process" && image != null) Tasks.call(ForkJoinPool.commonPool()) { read(image.bitmapInternal!!) }
            else throw UnsupportedOperationException(method.name)
        } as TextRecognizer

        private fun read(bitmap: Bitmap): Text {
            val (w, h) = bitmap.width to bitmap.height
            val page = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            page.setRGB(0, 0, w, h, IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }, 0, w)
            val tesseract = ProcessBuilder("tesseract", "stdin", "-", "-l", "por+eng", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            tesseract.outputStream.use { ImageIO.write(page, "png", it) }
            // Rows: level, page, block, paragraph, line, word, left, top, width, height, conf, text;
            // each line (level 4) comes before its words (level 5).
            val lines = mutableListOf<Pair<Rect, MutableList<String>>>()
            for (row in tesseract.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }) {
                val (left, top, width, height) = row.subList(6, 10).map(String::toInt)
                if (row[0] == "4") lines += Rect(left, top, left + width, top + height) to mutableListOf()
                if (row[0] == "5" && row[11].isNotBlank()) lines.last().second += row[11].trim()
            }
            check(tesseract.waitFor() == 0) { "tesseract failed" }
            // ML Kit's blocks are paragraphs: a line more than a line's height below the last, or
            // above it (a new column), starts one.
            val blocks = mutableListOf<MutableList<Text.Line>>()
            var last = Rect()
            for ((box, words) in lines.filter { it.second.isNotEmpty() }) {
                val line = Text.Line(words.joinToString(" "), box, listOf<Any>(), "und", null, listOf<Any>(), 0f, 0f)
                if (blocks.isEmpty() || box.top < last.top || box.top - last.bottom > maxOf(box.height(), last.height())) blocks += mutableListOf(line)
                else blocks.last() += line
                last = box
            }
            val textBlocks = blocks.map { lines ->
                val box = Rect(lines[0].boundingBox).apply { lines.forEach { union(it.boundingBox!!) } }
                Text.TextBlock(lines.joinToString("\n") { it.text }, box, listOf<Any>(), "und", null, lines)
            }
            return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
        }
    }
}
