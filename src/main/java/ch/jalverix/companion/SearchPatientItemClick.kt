/*
 * Click handler for a patient search result: closes the dialog first, then calls the screen's file
 * with the patient's id and name.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

class SearchPatientItemClick(
    private val screen: MailReadScreen,
    private val patient: JsonObject,
    private val name: String
) : () -> Unit {
    override fun invoke() {
        screen.app.closeDialog()
        screen.file(patient.int("id"), name)
    }
}
