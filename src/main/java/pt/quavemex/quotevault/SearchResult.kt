/*
 * Pairs a search input with a nullable list of quotes for it.
 */
package pt.quavemex.quotevault

data class SearchResult(val input: String, val quotes: List<Quote>?)
