package ch.jalverix.companion

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred

class MainActivity : AppCompatActivity() {
    companion object {
        // Built once per process and kept across activity re-creation.
        private var app: App? = null
        private var platform: AndroidPlatform? = null
        // The open picker request, so a re-created activity's picker callback still completes it.
        private var picked: CompletableDeferred<List<Uri>>? = null
    }

    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        picked?.complete(uris)
        picked = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        // Keep the screen out of screen recordings, screenshots and recents thumbnails.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Reuse the process-wide platform but point it at this new activity instance, so it never
        // keeps using a destroyed one.
        val p = platform?.also { it.setActivity(this) } ?: AndroidPlatform(this).also { platform = it }
        val a = app ?: App(p).also { app = it }
        setContent { AppRoot(a) }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        app?.resumed()
    }

    override fun onPause() {
        super.onPause()
        app?.paused()
    }

    /** Consumes an "open" extra and opens it with the "id" and "extra" extras. */
    private fun handle(intent: Intent?) {
        val what = intent?.getStringExtra("open") ?: return
        // Removing the extra makes a later handle call on this same Intent do nothing.
        intent.removeExtra("open")
        // A missing "id" becomes 0 and a missing "extra" becomes "".
        app?.open(what, intent.getIntExtra("id", 0), intent.getStringExtra("extra") ?: "")
    }

    suspend fun pickDocuments(): List<Uri> {
        val d = CompletableDeferred<List<Uri>>()
        // Resolve an earlier unfinished request with an empty list so its caller resumes instead
        // of waiting forever.
        picked?.complete(emptyList()) // cancel a dangling previous request
        picked = d
        picker.launch(arrayOf("*/*"))
        return d.await()
    }
}
