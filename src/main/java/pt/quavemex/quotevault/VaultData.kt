package pt.quavemex.quotevault

import java.text.Normalizer
import java.util.Locale

private val queryWords = Regex("[\\p{L}\\p{N}\\p{M}]+")
private val spaceRuns = "[\\s\\p{Z}]+".toRegex()
private val tagSeparator = "[,;\\n]+".toRegex()

/**
 * Reads at most 240 chars and keeps up to 16 distinct words, each as a quoted prefix. "Hi, hi hi"
 * gives "Hi"* "hi"* because distinct is case-sensitive; FTS5 would read "Hi*" as the phrase Hi.
 * Input with no words gives an empty string.
 */
fun searchExpression(input: String): String {
    return queryWords.findAll(Normalizer.normalize(input.take(240), Normalizer.Form.NFC))
        .map { it.value }
        .filter { it.any(Char::isLetterOrDigit) || it.codePoints().anyMatch(Character::isLetterOrDigit) }
        .distinct()
        .take(16)
        .joinToString(" ") { "\"$it\"*" }
}

/**
 * Collapses whitespace, then applies NFKC and root-locale lowercase, so width and case variants
 * compare equal.
 */
fun normalName(value: String): String =
    Normalizer.normalize(value.trim().replace(spaceRuns, " "), Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)

/**
 * "#Fiction, fiction;" gives [fiction]. Keeps at most 24 tags of 50 chars each.
 */
fun canonicalTags(input: String): List<String> =
    input.split(tagSeparator)
        .map { it.trim().trimStart('#').let(::normalName).take(50) }
        .filter { it.isNotBlank() }
        .distinct()
        .take(24)

fun newSource(title: String, author: String, type: SourceType): Source {
    val visibleTitle = title.trim().replace(spaceRuns, " ")
    val visibleAuthor = author.trim().replace(spaceRuns, " ")
    val canonicalTitle = normalName(visibleTitle)
    // The title length prefix keeps the title/author boundary unambiguous in the key.
    val key = "${type.name}|${canonicalTitle.length}:$canonicalTitle${normalName(visibleAuthor)}"
    val palette = intArrayOf(
        0xFF214D42.toInt(),
        0xFF744F3B.toInt(),
        0xFF454C68.toInt(),
        0xFF6B3D49.toInt(),
        0xFF5C572B.toInt(),
        0xFF365873.toInt(),
    )
    // The cover colour is derived from the key, so the same source always gets the same colour.
    return Source(
        title = visibleTitle,
        author = visibleAuthor,
        type = type.name,
        coverColor = palette[Math.floorMod(key.hashCode(), palette.size)],
        key = key,
    )
}
