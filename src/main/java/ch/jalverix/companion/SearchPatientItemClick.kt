package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

class SearchPatientItemClick(
    private val receiver: MailReadScreen,
    private val it: JsonObject,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        // The dialog closes before file is called with the patient's id and name.
        receiver.app.closeDialog()
        receiver.file(it.int("id"), name)
    }
}
