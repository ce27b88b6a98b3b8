package ch.jalverix.companion

/**
 * Adresse du serveur, compte et jeton, persistés dans [Prefs].
 */
class Session(private val prefs: Prefs) {

    /**
     * An empty stored value falls back to the default. The old public address is mapped on read
     * only and stays stored until the next set.
     */
    var server: String
        get() = prefs.str("server", DEFAULT_SERVER).ifEmpty { DEFAULT_SERVER }.let {
            // Migration : l'ancienne adresse publique est remplacée par la nouvelle.
            if (it == OLD_REMOTE_SERVER) REMOTE_SERVER else it
        }
        set(value) = prefs.putStr("server", value.trimEnd('/'))
    var email: String
        get() = prefs.str("email")
        set(value) = prefs.putStr("email", value)
    /**
     * An empty stored token reads as null.
     */
    var token: String?
        get() = prefs.str("token").ifEmpty { null }
        set(value) = prefs.putStr("token", value)
    var userId: Int
        get() = prefs.int("user_id")
        set(value) = prefs.putInt("user_id", value)
    var userName: String
        get() = prefs.str("user_name")
        set(value) = prefs.putStr("user_name", value)

    /**
     * Only the token is removed. The email, user id and name stay stored.
     */
    fun signOut() = prefs.remove("token")

    /** Vrai si l'adresse courante est l'adresse locale par défaut ou l'adresse publique. */
    val auto: Boolean get() = Companion.auto(server)

    companion object {
        /** L'adresse du serveur sur le réseau local. */
        const val DEFAULT_SERVER = "http://192.168.0.30:8096"

        /** L'adresse publique du serveur. */
        const val REMOTE_SERVER = "https://www.companion-server.example"

        /** L'ancienne adresse publique, remplacée par [REMOTE_SERVER]. */
        const val OLD_REMOTE_SERVER = "https://app.companion-server.example"

        // This is an exact string match. The setter strips trailing slashes, so an address saved
        // with a final "/" still matches.
        fun auto(server: String): Boolean =
            server == DEFAULT_SERVER || server == REMOTE_SERVER
    }
}
