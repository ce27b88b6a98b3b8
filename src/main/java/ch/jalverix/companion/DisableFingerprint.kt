package ch.jalverix.companion

/** Désactive l'empreinte sur cet appareil, puis le confirme à l'utilisateur. */
suspend fun disableFingerprint(device: Device, screen: MainScreen) {
    // The toast follows disable(), so it shows only if disabling did not throw.
    device.disable()
    screen.app.toast("Empreinte désactivée sur ce téléphone.")
}
