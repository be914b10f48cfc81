/*
 * Groups separate search strings for a quote's text, note and tags.
 */
package pt.quavemex.quotevault

data class QuoteSearch(val text: String, val note: String, val tags: String)
