/*
 * Extracts a quote's id, usable as a per-item key selector.
 */
package pt.quavemex.quotevault

internal object QuoteIdProperty : Function1<Quote, Long> {
    override fun invoke(quote: Quote): Long {
        return quote.id
    }
}
