/*
 * A no-argument callback that asks the main screen to open this patient by its id field.
 */
package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

internal class OpenPatientAction(private val screen: MainScreen, private val patient: JsonObject) : () -> Unit {
    override operator fun invoke() {
        screen.openPatient(int(patient, "id"))
    }
}
