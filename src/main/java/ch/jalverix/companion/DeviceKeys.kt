package ch.jalverix.companion

import android.content.Context
import java.security.KeyStore

/** Clé d'appareil gardée dans l'AndroidKeyStore. */
object DeviceKeys {
    const val ALIAS = "jalverix_device"

    /**
     * AndroidKeyStore must be loaded before it can be queried.
     */
    fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Any keystore error counts as no key.
     */
    fun has(): Boolean = runCatching { store().containsAlias(ALIAS) }.getOrDefault(false)

    /** Vrai si la clé existe et que l'appareil est enregistré sur le serveur. */
    fun trusted(ctx: Context): Boolean = has() && ctx.prefs("device").int("id", 0) > 0
}
