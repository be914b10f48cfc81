package pt.quavemex.quotevault

// Default item key: no explicit key for any item
object NullItemKey : Function1<Any?, Any?> {
    /**
     * A null key makes the lazy list key the item by its position.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
