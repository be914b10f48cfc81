/*
 * Source types stored by name, each with a Portuguese display label.
 */
package pt.quavemex.quotevault

enum class SourceType(val label: String) {
    BOOK("Livro"),
    ARTICLE("Artigo"),
    PODCAST("Podcast"),
}
