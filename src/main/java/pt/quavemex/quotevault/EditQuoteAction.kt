/*
 * Defers model.edit for one quote and its source as a no-argument callback.
 */
package pt.quavemex.quotevault

internal class EditQuoteAction(
    private val model: VaultViewModel,
    private val quote: Quote,
    private val source: Source,
) : Function0<Unit> {
    override fun invoke() {
        model.edit(quote, source)
    }
}
