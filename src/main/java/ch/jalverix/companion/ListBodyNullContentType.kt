package ch.jalverix.companion

// Default content type for the list items: none.
internal object ListBodyNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
