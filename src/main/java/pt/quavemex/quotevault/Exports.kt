/*
 * Writes the archive and single quote cards into shared MediaStore collections. exportArchive and
 * saveQuoteCard both go through publish, which inserts a pending entry, streams the content and
 * then clears the pending flag, deleting the entry if any step throws. Archive content is written
 * either as Markdown grouped by author or as indented JSON, with quotes nested under their sources
 * and ink strokes decoded into point arrays. Quote cards are drawn into a bitmap from two
 * StaticLayouts, with the quote font shrunk until the text fits a height limit.
 */
package pt.quavemex.quotevault

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.JsonWriter

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The millisecond field keeps two exports made within the same second from getting the same file
 * name.
 */
private val timestamp = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss-SSS", Locale.ROOT)
/**
 * Characters that md prefixes with a backslash so titles, notes and tags are not read as Markdown
 * syntax.
 */
private val markdownSpecials = Regex("""([\\`*_{}\[\]()<>#+!|~])""")

// Inserts a pending MediaStore entry, writes its content and then publishes it; the entry is removed on failure.
private fun publish(
    context: Context,
    collection: Uri,
    path: String,
    name: String,
    mime: String,
    write: (OutputStream) -> Unit,
): Uri {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, path)
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    // A null insert throws here, before the try, so there is no entry to delete.
    val uri = checkNotNull(resolver.insert(collection, values))
    try {
        checkNotNull(resolver.openOutputStream(uri)).use(write)
        val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // Any row count other than one throws, which sends control to the catch and removes the
        // still-pending entry.
        check(resolver.update(uri, done, null, null) == 1)
        return uri
    } catch (error: Exception) {
        // runCatching keeps a failing delete from replacing the original error, which is rethrown
        // next.
        runCatching { resolver.delete(uri, null, null) }
        throw error
    }
}

fun exportArchive(context: Context, archive: ArchiveSnapshot, format: ExportFormat): String {
    val name = "QuoteVault-${LocalDateTime.now().format(timestamp)}.${format.extension}"
    val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    // The buffered writer is flushed but not closed, because publish closes the underlying stream
    // through use. Without the flush, buffered text would be lost.
    publish(context, uri, Environment.DIRECTORY_DOWNLOADS + "/QuoteVault", name, format.mime) { output ->
        OutputStreamWriter(output, Charsets.UTF_8).buffered().also { writer ->
            when (format) {
                ExportFormat.MARKDOWN -> writeMarkdown(writer, archive)
                ExportFormat.JSON -> writeJson(writer, archive)
            }
        }.flush()
    }
    return name
}

/**
 * Each special character gets its own backslash, so "a*b_c" becomes "a\*b\_c".
 */
private fun md(value: String) = markdownSpecials.replace(value) { "\\${it.value}" }
internal fun authorLabel(author: String) = author.ifBlank { "Autor desconhecido" }

private fun writeMarkdown(writer: Writer, archive: ArchiveSnapshot) {
    writer.appendLine("# QuoteVault")
    // groupBy keeps the order in which each normalised author first appears, and the heading shows
    // the raw author of the first source in the group.
    archive.sources.groupBy { normalName(it.author) }.values.forEach { authorSources ->
        writer.appendLine()
        writer.appendLine("## ${md(authorLabel(authorSources.first().author))}")
        authorSources.forEach { source ->
            writer.appendLine()
            writer.appendLine("### ${md(source.title)}")
            writer.appendLine()
            writer.appendLine(source.typeLabel)
            archive.quotesBySource[source.id].orEmpty().forEach { quote ->
                writer.appendLine()
                // Each line is prefixed separately so that a multi-line quote stays inside one
                // blockquote.
                quote.text.lines().forEach { line -> writer.appendLine("> ${md(line)}") }
                quote.page?.let { writer.appendLine().appendLine("Página $it") }
                if (quote.tagList.isNotEmpty()) writer.appendLine().appendLine("Etiquetas · ${quote.tagList.joinToString(", ", transform = ::md)}")
                if (quote.note.isNotBlank()) writer.appendLine().appendLine("**Nota pessoal**").appendLine().appendLine(md(quote.note))
            }
        }
    }
}

private fun writeJson(writer: Writer, archive: ArchiveSnapshot) {
    JsonWriter(writer).apply {
        setIndent("  ")
        beginObject()
        name("schema_version").value(2L)
        name("exported_at").value(Instant.now().toString())
        name("sources").beginArray()
        archive.sources.forEach { source ->
            beginObject()
            name("id").value(source.id)
            name("title").value(source.title)
            name("author").value(source.author)
            name("type").value(source.typeLabel)
            // The mask drops the alpha byte, so an opaque colour 0xFF336699 is written as
            // "#336699".
            name("cover_color").value(String.format(Locale.ROOT, "#%06X", source.coverColor and 0xFFFFFF))
            name("quotes").beginArray()
            archive.quotesBySource[source.id].orEmpty().forEach { quote ->
                beginObject()
                name("id").value(quote.id)
                name("source_id").value(quote.sourceId)
                name("quote_text").value(quote.text)
                name("personal_note").value(quote.note)
                name("page_number")
                // A missing page is written as an explicit JSON null instead of omitting the key.
                quote.page?.let { value(it.toLong()) } ?: nullValue()
                name("created_at").value(Instant.ofEpochMilli(quote.createdAt).toString())
                name("tags").beginArray().also { quote.tagList.forEach { tag -> value(tag) } }.endArray()
                // The key is written only when ink exists. Each stroke becomes an array of [x, y,
                // pressure] triples.
                quote.handwrittenNote?.let { ink ->
                    name("handwritten_note").beginArray()
                    InkNoteCodec.decode(ink).forEach { stroke ->
                        beginArray()
                        stroke.forEach { point -> beginArray().value(point.x).value(point.y).value(point.pressure).endArray() }
                        endArray()
                    }
                    endArray()
                }
                endObject()
            }
            endArray()
            endObject()
        }
        endArray()
        endObject()
    }.flush()
}

fun renderQuoteCard(quote: Quote, source: Source, paper: Paper): Bitmap {
    // With a width of 1080 and margins of 96, text wraps at 888 pixels.
    val width = 1080; val margin = 96; val textWidth = width - margin * 2
    val serif = Typeface.create("serif", Typeface.NORMAL)
    val sans = Typeface.create("sans-serif", Typeface.NORMAL)
    var quoteText = quote.text.trim()
    var size = 58f
    var body = typeset(textWidth, quoteText, size, serif, paper.ink)
    // The font shrinks in steps of 3 from 58 and stops once size reaches 16, so 16 is the smallest
    // size tried.
    while (body.height > 3200 && size > 16f) { size -= 3f; body = typeset(textWidth, quoteText, size, serif, paper.ink) }
    // This is only reached at the smallest size. Runs of whitespace, including line breaks, are
    // collapsed to single spaces to shorten the layout.
    if (body.height > 4200) {
        quoteText = quoteText.replace(Regex("""\s+"""), " ")
        body = typeset(textWidth, quoteText, size, serif, paper.ink)
    }
    val caption = buildString {
        append(authorLabel(source.author))
        append(" · ")
        append(source.title)
        quote.page?.let { append(" · p. ").append(it) }
    }
    // The caption is capped at four lines and ends with an ellipsis if it is cut.
    val attribution = typeset(textWidth, caption, 29f, sans, paper.ink, 4)
    // The card is never shorter than it is wide, so short quotes give a square image.
    val height = maxOf(width, body.height + attribution.height + 370)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val draw = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = paper.accent }
    canvas.drawColor(paper.background)
    draw.typeface = serif; draw.textSize = 150f; canvas.drawText("“", margin.toFloat(), 174f, draw)
    val block = body.height + attribution.height + 98
    // The quote, rule and caption block is centred vertically, then moved down 35 pixels.
    val top = (height - block) / 2f + 35f
    canvas.save(); canvas.translate(margin.toFloat(), top); body.draw(canvas); canvas.restore()
    val rule = top + body.height + 42
    canvas.drawRect(margin.toFloat(), rule, margin + 72f, rule + 3f, draw)
    canvas.save(); canvas.translate(margin.toFloat(), rule + 38f); attribution.draw(canvas); canvas.restore()
    return bitmap
}

private fun typeset(textWidth: Int, value: String, size: Float, face: Typeface, color: Int, maxLines: Int = Int.MAX_VALUE): StaticLayout {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; typeface = face; this.color = color }
    val builder = StaticLayout.Builder.obtain(value, 0, value.length, paint, textWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(3f, 1.08f)
        .setIncludePad(false)
    // The default value means no line limit and no ellipsis.
    if (maxLines != Int.MAX_VALUE) builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
    return builder.build()
}

fun saveQuoteCard(context: Context, quote: Quote, source: Source, paper: Paper): Uri {
    val name = "QuoteVault-${LocalDateTime.now().format(timestamp)}.png"
    val bitmap = renderQuoteCard(quote, source, paper)
    return try {
        publish(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES + "/QuoteVault", name, "image/png") { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        }
    } finally {
        // recycle runs whether or not publishing succeeds, which frees the pixels of a bitmap the
        // caller never sees.
        bitmap.recycle()
    }
}
