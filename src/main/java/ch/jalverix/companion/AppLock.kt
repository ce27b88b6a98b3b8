/*
 * Decides when protected screens need the platform unlock prompt: unlocked() and paused() stamp
 * the time, check() locks once the top screen requires it and 120 s have passed, and prompt() runs
 * the unlock.
 */
package ch.jalverix.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/** Locks screens that require it again after a grace period in the background. */
internal class AppLock(private val app: App) {
    companion object { private const val AFTER_MS = 120_000L }

    var locked by mutableStateOf(false); private set
    private var unlocked = false
    private var lastSeen = 0L
    private var prompting = false

    fun unlocked() {
        unlocked = true
        lastSeen = T.millis()
        locked = false
    }

    fun paused() {
        if (unlocked) lastSeen = T.millis()
    }

    fun check() {
        val top = app.top ?: return
        if (!top.locked || app.device.id() == 0) return
        // Inside the grace period the stamp is refreshed, so the window slides forward while the
        // app stays in use.
        if (unlocked && T.millis() - lastSeen < AFTER_MS) {
            lastSeen = T.millis()
            return
        }
        unlocked = false
        locked = true
        prompt()
    }

    fun prompt() {
        if (prompting) return
        prompting = true
        app.scope.launch {
            // A thrown unlock counts as failure, and the flag clears either way.
            val success = runCatching { app.platform.unlock() }.getOrDefault(false)
            prompting = false
            if (success) unlocked()
        }
    }
}
