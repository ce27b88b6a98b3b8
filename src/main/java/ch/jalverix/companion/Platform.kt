package ch.jalverix.companion

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.ktor.client.engine.HttpClientEngineFactory
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

// --- Accès à ce que seule la plateforme native sait faire. ---
interface Platform {
    /** Moteur HTTP de la plateforme. */
    val http: HttpClientEngineFactory<*>

    // Préférences persistantes, par nom.
    fun prefs(name: String): Prefs

    /** Gestion du bouton Back de l'OS. */
    @Composable
    fun BackHandler(enabled: Boolean, onBack: () -> Unit)

    /** Affiche du contenu HTML. */
    @Composable
    fun HtmlView(html: String, selectable: Boolean, modifier: Modifier)

    /** Convertit du HTML en texte brut. */
    fun htmlToText(html: String): String

    /** Ouvre un fichier avec l'application adaptée. */
    fun openFile(name: String, type: String, data: ByteArray)

    /** Ouvre un lien. */
    fun openUrl(url: String)

    /** Sélecteur de fichiers. */
    suspend fun pickFiles(): List<PickedFile>

    // --- Mise à jour in-app ---
    /** Type d'appareil pour l'API, ex. "android". */
    val kind: String
    /** Version de cette installation pour l'API. */
    val versionName: String
    /** Nom de l'appareil. */
    val deviceName: String
    /** Vérifie si l'API annonce une version plus récente que celle installée. */
    suspend fun newerVersion(api: Api): String?
    /** Télécharge et installe la mise à jour. */
    suspend fun installUpdate(api: Api): String?

    /** Demande la permission d'afficher les notifications. */
    fun askNotifications()

    /** Notifications push disponibles sur cet appareil ? */
    fun pushAvailable(): Boolean

    /** Jeton push de cet appareil. */
    suspend fun pushToken(): String?

    // Appareils de confiance : clé d'appareil et biométrie.
    fun biometricAvailable(): Boolean

    /**
     * This only tells whether a key exists. Whether biometrics can be used is answered by
     * biometricAvailable.
     */
    fun hasDeviceKey(): Boolean

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun createDeviceKey(): String

    /**
     * Counterpart of createDeviceKey.
     */
    fun deleteDeviceKey()

    /** Signe avec la clé d'appareil après confirmation biométrique. */
    suspend fun sign(title: String, subtitle: String, message: String): SignResult

    /** Déverrouillage biométrique. */
    suspend fun unlock(): Boolean

    /** Compose un numéro de téléphone. */
    fun dial(number: String)
}
