package ch.jalverix.companion

import androidx.compose.runtime.Composable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Un écran de l'application, avec son propre [scope] de coroutines, branché sur [app].
 * Le rendu est la fonction [Content].
 *
 * [close] rend la main à l'écran d'en dessous dans la pile.
 * [dispose] annule le [scope] de l'écran.
 */
abstract class Screen(val app: App) {
    open fun onBack() = false
    /**
     * SupervisorJob stops one failed call from cancelling the other calls. Main makes done and
     * onError run on the UI thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val api get() = app.api
    val session get() = app.session
    val platform get() = app.platform

    /** Libère l'écran : annule ses coroutines. */
    fun dispose() {
        // After this, pending calls never reach done or onError.
        scope.cancel()
    }

    /** Appelé quand l'écran est affiché. */
    open fun shown() {}

    open val interceptsBack = false

    open val locked: Boolean = true

    /** Rendu. Chaque écran écrit son interface ici, en Compose. */
    @Composable abstract fun Content()

    /** Ferme cet écran et revient au précédent. */
    fun close() = app.pop()

    /** Appel réseau en coroutine ; un 401 ferme la session, les autres vont à [onError] ou en toast. */
    fun <T> call(
        work: suspend () -> T,
        onError: ((Throwable) -> Unit)? = null,
        done: (T) -> Unit,
    ) {
        scope.launch {
            // L'annulation de la coroutine n'est pas traitée comme une erreur.
            val r = try {
                Result.success(work())
            } catch (e: CancellationException) {
                // It is rethrown so that a closed screen never shows an error.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // This runs outside the try, so an exception thrown by done is not routed to onError.
            r.onSuccess(done)
            r.onFailure {
                when {
                    // A 401 expires the session even when onError is given.
                    it is ApiError && it.status == 401 -> app.sessionExpired()
                    onError != null -> onError(it)
                    else -> app.toast(it.message ?: "Serveur injoignable")
                }
            }
        }
    }

    /** Ignore les erreurs de [work] ; [done] n'est appelé qu'en cas de succès. */
    fun <T> quiet(work: suspend () -> T, done: (T) -> Unit) {
        scope.launch {
            val result = try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Every failure is dropped silently, a 401 included.
                return@launch
            }
            done(result)
        }
    }
}
