/*
 * Holds the Android side of push notifications: it registers the two channel ids used by
 * MessagingService and checks the runtime notification permission.
 */
package ch.jalverix.companion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Notifications push : canaux Android + vérification de la permission. */
object Push {
    const val CHANNEL = "chat"
    const val LOGIN_CHANNEL = "login"
    /**
     * Called before every notify. Android ignores the importance when a channel already exists, so
     * only the name and description can change on later calls.
     */
    fun channel(ctx: Context) {
        // Returns quietly when the service is unavailable.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Chat de l'équipe", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Nouveaux messages des collègues"
        })
        nm.createNotificationChannel(NotificationChannel(LOGIN_CHANNEL, "Demandes de connexion", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Connexion à JalveRix à approuver avec l'empreinte"
        })
    }

    /** Permission notifications accordée (Android 13+ ; toujours OK avant) ? */
    fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
