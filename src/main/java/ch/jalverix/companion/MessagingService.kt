/*
 * Turns incoming push messages into Android notifications, and uploads a refreshed push token when
 * the user is logged in. Each message is routed by its "kind" field. Login requests go to
 * loginRequest and chat messages get the notification built here. Any other kind is ignored. Both
 * notification paths create the channels first, check the notification permission, and attach a
 * PendingIntent from open() that starts MainActivity with "open", "id" and "extra" extras.
 */
package ch.jalverix.companion

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Reçoit les pushes (FCM) : nouveaux messages du chat et demandes de connexion. */
class MessagingService : FirebaseMessagingService() {
    /**
     * A fixed id makes a newer login request replace the one already shown instead of stacking.
     */
    companion object {
        /** Id constant de la notification « demande de connexion » — une seule à la fois. */
        const val LOGIN_NOTIFICATION = 999999
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones, and the IO dispatcher
     * carries the network call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        val session = Session(prefs("session"))
        if (session.token == null) return          // pas connecté
        // Any failure of the upload is swallowed, and nothing here retries it.
        scope.launch { runCatching { Api(session, OkHttp).post("/api/companion/push/token", jo("token" to token)) } }
    }

    /**
     * The request code tells PendingIntents apart. With FLAG_UPDATE_CURRENT, reusing a code
     * overwrites that intent's extras, so each caller passes a code of its own.
     */
    private fun open(kind: String, id: Int, extra: String, request: Int): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
            .putExtra("open", kind).putExtra("id", id).putExtra("extra", extra)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(this, request, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["kind"] == "login") {
            // Demande de connexion : notification à approuver avec l'empreinte.
            loginRequest(data)
            return
        }
        if (data["kind"] != "chat") return
        // The session check only applies to chat messages, because login requests return before
        // this line.
        if (Session(prefs("session")).token == null) return   // déconnecté → ignoré
        if (!Push.canNotify(this)) return                            // notifications bloquées

        // A missing or non-numeric conversation id drops the message.
        val conversationId = data["conversation_id"]?.toIntOrNull() ?: return
        // The channels must exist before notifying on Android 8+. Re-creating an existing channel
        // is harmless.
        Push.channel(this)
        val title = data["title"] ?: "Chat de l'équipe"
        val notif = NotificationCompat.Builder(this, Push.CHANNEL)
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(title)
            .setContentText(data["body"] ?: "Nouveau message")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(open("chat", conversationId, title, conversationId))
            .build()
        // Using the conversation id as the notification id makes a newer message in conversation
        // 12 replace the earlier one for 12.
        try { NotificationManagerCompat.from(this).notify(conversationId, notif) } catch (_: SecurityException) { /* permission non accordée */ }
    }

    /** Notification « demande de connexion » : sollicite l'empreinte sur ce téléphone. */
    private fun loginRequest(data: Map<String, String>) {
        // Login requests are shown only when the approval id is numeric, this phone is trusted and
        // notifications are allowed.
        val approvalId = data["approval_id"]?.toIntOrNull() ?: return
        if (!DeviceKeys.trusted(this)) return       // pas un téléphone de confiance ici
        if (!Push.canNotify(this)) return
        Push.channel(this)
        val notif = NotificationCompat.Builder(this, Push.LOGIN_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)   // cadenas = accès verrouillé
            .setContentTitle(data["title"] ?: "Demande de connexion")
            .setContentText(data["body"] ?: "Approuvez avec votre empreinte")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setTimeoutAfter(120_000)   // expire après 2 min
            .setAutoCancel(true)
            .setContentIntent(open("approve", approvalId, data["key"] ?: "", 100_000 + approvalId))
            .build()
        try { NotificationManagerCompat.from(this).notify(LOGIN_NOTIFICATION, notif) } catch (_: SecurityException) {}
    }
}
