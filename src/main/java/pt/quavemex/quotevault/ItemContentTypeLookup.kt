/*
 * Maps an index to its item's content type. The index must lie within items.
 */
package pt.quavemex.quotevault

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
