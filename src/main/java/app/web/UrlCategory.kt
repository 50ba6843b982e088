package app.web

/** Result of [UrlPolicy.classify]. DownloadRequestHandler allows the first two by ordinal. */
enum class UrlCategory {
    APP,
    PAYMENT,
    EXTERNAL,
    SYSTEM_HANDLER,
    BLOCKED_INSECURE,
    BLOCKED_DANGEROUS,
}
