/*
 * Immutable navigation state: a destination with optional source, draft and card quote references.
 */
package pt.quavemex.quotevault

internal data class Navigation(val destination: Destination = Destination.HOME, val sourceId: Long? = null, val draft: QuoteDraft? = null, val cardQuoteId: Long? = null)
