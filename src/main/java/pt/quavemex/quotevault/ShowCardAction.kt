/*
 * Defers model.showCard for one quote as a no-argument callback.
 */
package pt.quavemex.quotevault

internal class ShowCardAction(
    private val model: VaultViewModel,
    private val quote: Quote,
) : Function0<Unit> {
    override fun invoke() {
        model.showCard(quote)
    }
}
