package ch.jalverix.companion

import androidx.compose.ui.graphics.Color

// Convertit "#RRGGBB" ou "#AARRGGBB" en couleur ; null si absent ou mal formé.
internal fun parseColor(hex: String?): Color? {
    val clean = hex?.removePrefix("#")?.takeIf { it.length == 6 || it.length == 8 } ?: return null
    val v = clean.toLongOrNull(16) ?: return null
    // Six digits get an opaque alpha: "336699" becomes 0xFF336699; eight digits keep their own
    // alpha.
    return Color(if (clean.length == 6) 0xFF000000 or v else v)
}

// Choix d'étendue : à quelle profondeur la modif ou la suppression s'applique.
internal fun askScope(app: App, title: String, onCancel: () -> Unit = {}, done: (String) -> Unit) {
    // Same order as the labels below; the chosen index picks the scope.
    val scopes = listOf("single", "series_from", "series")
    app.choose(title, listOf("Ce rendez-vous seulement", "Celui-ci et les suivants", "Toute la série"), cancel = "Annuler", onCancel = onCancel) { done(scopes[it]) }
}
