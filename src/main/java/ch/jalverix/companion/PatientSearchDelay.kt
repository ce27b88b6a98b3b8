/*
 * Searches after 250 ms, unless a patient is set or on is false.
 */
package ch.jalverix.companion

import kotlinx.coroutines.delay

internal suspend fun AppointmentScreen.searchPatientsAfterDelay(on: Boolean) {
    if (patientId != null || !on) return
    delay(250)
    searchPatients(patientText.trim())
}
