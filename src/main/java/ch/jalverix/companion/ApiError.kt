package ch.jalverix.companion

// Erreur de l'API, avec son code de statut.
class ApiError(val status: Int, message: String) : Exception(message)
