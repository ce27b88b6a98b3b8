/*
 * Tests how MessagingService handles tokens and pushes by creating it under Robolectric and
 * calling onNewToken and onMessageReceived directly with string data. Notifications are read back
 * from the shadow NotificationManager. A tap is played by delivering a notification's saved
 * content intent to the app, which must then open the matching screen. Notification permission is
 * granted or withdrawn through the shadow context, while sign-in and enrolment come from the
 * harness.
 */
package ch.jalverix.companion

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 14–16: the push service's part is played by calling MessagingService as it does. */
@RunWith(AndroidJUnit4::class)
class PushJobsTest : JobHarness() {
    /**
     * A fresh service on each call, built and created through Robolectric so it has a context.
     */
    private fun service() = Robolectric.buildService(MessagingService::class.java).create().get()

    /**
     * Each pair goes into the message's data bundle as a string.
     */
    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    private val posted: List<Notification> get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun allowNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun aNewTokenGoesToTheServerOnlyWhenSignedIn() {
        // A token arriving while signed out is not sent; the final check shows it never reached
        // the server.
        service().onNewToken("before-sign-in")
        signIn()
        // Without the app's Firebase project, push is unavailable and the home screen sends no token itself.
        assertFalse(app.platform.pushAvailable())
        // Once signed in, a new token is posted for the signed-in user.
        service().onNewToken("new-token")
        waitUntil { server.pushTokens[1].orEmpty().contains("new-token") }
        assertEquals(setOf("new-token"), server.pushTokens.values.flatten().toSet())
    }

    @Test
    fun aChatPushOpensThatConversation() {
        allowNotifications()
        signIn()
        push("kind" to "chat", "conversation_id" to "1", "title" to "Sophie Roux", "body" to "Merci !")
        // For conversation 1 the notification is looked up under id 1, on the chat channel.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(Push.CHANNEL, notification.channelId)
        assertEquals("Merci !", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // The tap is played by handing the content intent's saved Intent to the running app.
        deliver(shadowOf(notification.contentIntent).savedIntent)
        waitUntil { (app.top as? ChatScreen) != null }
        waitFor("Merci !")
        // Exactly one chat screen ends up on the stack.
        assertEquals(1, app.stack.count { it is ChatScreen })
    }

    @Test
    fun aChatPushTappedWhileSigningInOpensOnceTheMainScreenIsShown() {
        allowNotifications()
        signIn()
        push("kind" to "chat", "conversation_id" to "2", "title" to "Équipe", "body" to "Réunion ?")
        // The app restarts from the tapped intent, so the chat must wait until sign-in has put the
        // main screen underneath it.
        restart(shadowOf(posted.single().contentIntent).savedIntent)
        waitUntil { app.top is ChatScreen }
        assertTrue(app.stack.first() is MainScreen)
    }

    @Test
    fun aChatPushIsDroppedSignedOutWithoutPermissionOrWithoutConversation() {
        allowNotifications()
        // Dropped while signed out.
        push("kind" to "chat", "conversation_id" to "1", "title" to "Sophie Roux")
        signIn()
        // Dropped: the conversation id is not a number.
        push("kind" to "chat", "conversation_id" to "x", "title" to "Sophie Roux")
        // Dropped: unknown kind.
        push("kind" to "other", "conversation_id" to "1")
        // Dropped once the permission is withdrawn.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("kind" to "chat", "conversation_id" to "1", "title" to "Sophie Roux")
        assertTrue(posted.isEmpty())
    }

    @Test
    fun aLoginPushOnTheTrustedPhoneOpensTheApproval() {
        allowNotifications()
        signIn()
        val (id, key) = server.newApproval(1)
        push("kind" to "login", "approval_id" to "$id", "key" to key)
        // The login push is ignored until this phone is enrolled.
        assertTrue(posted.isEmpty())
        enrol()
        push("kind" to "login", "approval_id" to "$id", "key" to key)
        val notification = posted.single()
        // Login requests use their own channel, and tapping opens the approval screen.
        assertEquals(Push.LOGIN_CHANNEL, notification.channelId)
        deliver(shadowOf(notification.contentIntent).savedIntent)
        waitFor("Un ordinateur demande à se connecter au compte de Anne Martin.")
        assertTrue(app.top is ApproveScreen)
    }
}
