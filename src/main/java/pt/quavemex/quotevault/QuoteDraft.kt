/*
 * Editable form state for a quote, holding source fields and a page kept as raw text.
 */
package pt.quavemex.quotevault

data class QuoteDraft(
    val original: Quote? = null,
    val sourceId: Long? = null,
    val title: String = "",
    val author: String = "",
    val type: SourceType = SourceType.BOOK,
    val text: String = "",
    val note: String = "",
    val page: String = "",
    val tags: String = "",
    val handwrittenNote: String? = null
)
