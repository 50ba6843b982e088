package errors

/** Why a page could not be shown; MainActivity.showError picks the screen's texts from it. */
enum class LoadError {
    OFFLINE,
    AUTH_FAILED,
    GENERIC,
    HTTP_BLOCKED,
    HTTP_NOT_FOUND,
    SESSION_EXPIRED,
    TIMEOUT,
    HTTP_5XX,
}
