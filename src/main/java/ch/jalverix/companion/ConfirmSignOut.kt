package ch.jalverix.companion

internal class ConfirmSignOut(private val screen: MainScreen) {
    suspend operator fun invoke() {
        // Unless the device is marked as the user's own, its push token is removed first; failures are ignored.
        if (!screen.app.device.isMine() && screen.platform.pushAvailable()) {
            val token = runCatching { screen.platform.pushToken() }.getOrNull()
            if (token != null) {
                runCatching {
                    screen.api.post("/api/companion/push/token/remove", jo("token" to token))
                }
            }
        }
        // Sign-out and the switch to the login screen happen even when token removal is skipped or
        // fails.
        screen.session.signOut()
        screen.app.replaceAll(LoginScreen(screen.app, false))
    }
}
