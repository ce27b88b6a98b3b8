package ch.jalverix.companion

// Default content type for the patient items: none.
internal object PatientsNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all patients share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
