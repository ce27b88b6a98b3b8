package ch.jalverix.companion

import kotlinx.serialization.json.JsonObject

/** Un téléphone de confiance : clé d'appareil protégée par l'empreinte,
 *  enregistrée sur le serveur. */
class Device(private val app: App) {
    private val prefs = app.platform.prefs("device")
    private val platform get() = app.platform

    /** Vrai si l'authentification biométrique est disponible. */
    fun canUse(): Boolean = platform.biometricAvailable()

    /** Id de l'appareil sur le serveur, 0 si la clé d'appareil n'existe plus. */
    fun id(): Int = if (platform.hasDeviceKey()) prefs.int("id") else 0
    fun server(): String = prefs.str("server")
    fun userName(): String = prefs.str("user_name")
    fun email(): String = prefs.str("email")

    /** L'appareil mémorisé est-il bien celui de la session ouverte ?
     *  Compare le compte et le serveur. */
    fun isMine(): Boolean =
        id() > 0 &&
            prefs.int("user_id") == app.session.userId &&
            sameServer(server(), app.session.server)

    // Deux serveurs automatiques comptent comme le même.
    private fun sameServer(a: String, b: String): Boolean =
        a == b || (Session.auto(a) && Session.auto(b))

    /** Efface la clé et les préférences, côté téléphone. */
    fun forget() {
        // Key deletion errors are swallowed so the preferences are still cleared.
        runCatching { platform.deleteDeviceKey() }
        prefs.clear()
    }

    /** Signature biométrique, clé invalidée effacée au passage. */
    suspend fun sign(title: String, subtitle: String, message: String): String? =
        when (val r = platform.sign(title, subtitle, message)) {
            is SignResult.Signed -> r.signature
            SignResult.Cancelled -> null
            // An invalidated key can never sign again; forgetting it makes id() return 0 so
            // sign-in is not offered with a dead key.
            SignResult.Invalidated -> {
                forget()
                app.toast(
                    "Les empreintes du téléphone ont changé : réactivez l'empreinte dans JalveRix (cadenas).",
                )
                null
            }
            is SignResult.Failed -> {
                app.toast(r.message)
                null
            }
        }

    /** Crée la clé, signe la demande d'enrôlement et l'enregistre sur le serveur. */
    suspend fun enroll(): Boolean {
        val session = app.session
        val pub = try {
            platform.createDeviceKey()
        } catch (e: Exception) {
            app.toast("Impossible de créer la clé : ${e.message}")
            return false
        }
        // Binds the account and the new public key, e.g. "jalverix-enroll:42:<pub>" for user 42.
        val message = "jalverix-enroll:${session.userId}:$pub"
        val sig = sign("Activer l'empreinte", "Posez votre doigt pour confirmer", message)
            ?: run { forget(); return false }
        return try {
            val r = asObj(
                app.api.post(
                    "/api/companion/devices",
                    jo(
                        "name" to platform.deviceName,
                        "public_key" to pub,
                        "signature" to sig,
                    ),
                ),
            )
            val server = session.server
            // Preferences are written only after the server accepted the device.
            prefs.putInt("id", int(r, "id"))
            prefs.putStr("server", server)
            prefs.putInt("user_id", session.userId)
            prefs.putStr("user_name", session.userName)
            prefs.putStr("email", session.email)
            app.lock.unlocked()
            true
        } catch (e: Exception) {
            // Any failure, including a reply without an id, removes the key and preferences so the
            // phone is never left half-enrolled.
            forget()
            app.toast(e.message ?: "Serveur injoignable")
            false
        }
    }

    /** Supprime l'appareil sur le serveur (erreurs ignorées), puis l'oublie
     *  côté téléphone. */
    suspend fun disable() {
        val id = id()
        // Server errors are ignored so the local forget always runs.
        runCatching { if (id > 0) app.api.delete("/api/companion/devices/$id") }
        forget()
    }

    /** Connexion sans mot de passe. Null en cas d'annulation ou d'échec. */
    suspend fun signIn(): JsonObject? {
        val deviceId = id()
        if (deviceId == 0) return null
        // Reprend le serveur mémorisé, sauf si les deux sont automatiques.
        if (!Session.auto(server()) || !app.session.auto) {
            app.session.server = server()
        }
        app.api.pickServer()
        app.session.email = email()

        val challenge = try {
            str(asObj(app.api.post("/api/companion/devices/$deviceId/challenge")), "challenge")
        } catch (e: Exception) {
            // 404 : le serveur ne connaît plus cet appareil.
            val gone = e is ApiError && e.status == 404
            // Only a 404 drops the device; other errors keep it for a later retry.
            if (gone) forget()
            app.toast(
                if (gone) "Ce téléphone n'est plus un téléphone de confiance : connectez-vous avec le mot de passe."
                else e.message ?: "Serveur injoignable",
            )
            return null
        }
        val sig = sign("Connexion à JalveRix", userName(), challenge) ?: return null
        return try {
            asObj(
                app.api.post(
                    "/api/companion/devices/$deviceId/login",
                    jo("challenge" to challenge, "signature" to sig),
                ),
            )
        } catch (e: Exception) {
            app.toast(e.message ?: "Connexion impossible")
            null
        }
    }
}
