/*
 * Defers model.showSource with the source's id, not the source itself.
 */
package pt.quavemex.quotevault

internal class ShowSourceAction(
    private val model: VaultViewModel,
    private val source: Source,
) : Function0<Unit> {
    override fun invoke() {
        model.showSource(source.id)
    }
}
