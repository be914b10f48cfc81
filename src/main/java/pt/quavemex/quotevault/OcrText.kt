package pt.quavemex.quotevault

// A hyphen at a line end followed by a lowercase letter marks a word split across lines.
private val wrappedWord = Regex("(?<=\\p{L})[-\u2010][ \\t]*\\n[ \\t]*(?=\\p{Ll})")
/**
 * Only a newline with no newline on either side matches, so line pairs inside a paragraph join
 * with a space.
 */
private val singleBreak = Regex("(?<!\\n)\\n(?!\\n)")
private val horizontalSpace = Regex("[ \\t\\u00A0]+")
private val paragraphBreak = Regex("\\n{2,}")

/**
 * Hyphen joins must run before lone newlines become spaces, so "infor-\nmation" becomes
 * "information" and a blank line stays a paragraph break.
 */
fun cleanOcrText(input: String): String =
    input.replace("\r\n", "\n")
        .replace('\r', '\n')
        .lines()
        .joinToString("\n") { it.trim() }
        .trim()
        .replace("\u00AD\n", "")
        .replace("\u00AD", "")
        .replace(wrappedWord, "")
        .replace(singleBreak, " ")
        .replace(horizontalSpace, " ")
        .replace(paragraphBreak, "\n\n")
