/*
 * Sorts URLs into UrlCategory values by scheme and host, and makes page-versus-asset and
 * https-upgrade decisions from that. classify is the base: isApp wraps it, isPageRequest builds on
 * isApp, and upgradeToHttps uses the same host sets.
 */
package app.web

import java.net.URI
import java.util.Locale

internal object UrlPolicy {

    val appHosts: Set<String> = setOf(
        "app-site.example",
        "www.app-site.example"
    )

    val paymentHosts: Set<String> = setOf(
        "pay.paylink.example",
        "checkout.payments.example",
        "app.payments.example",
        "api.payments.example",
        "landing.payments.example",
        "docs.payments.example"
    )

    /**
     * Suffixes keep their leading dot, so any subdomain matches but the bare domain itself does
     * not.
     */
    private val paymentDomainSuffixes = listOf(
        ".payments.example",
        ".paylink.example"
    )

    private val assetPaths = listOf(
        "/assets/",
        "/css/",
        "/js/",
        "/images/",
        "/download/"
    )

    private val staticExtensions = setOf(
        "png","jpg","jpeg","webp","gif","svg","ico",
        "css","js","json","txt","xml","pdf","apk",
        "woff","woff2"
    )

    /**
     * The site's base URL without [trailing]; the system property `app.base_url` replaces the
     * first app host, so runs and tests can point the app at this machine.
     */
    fun origin(trailing: Char): String =
        (System.getProperty("app.base_url") ?: "https://${appHosts.first()}/").trimEnd(trailing)

    val loginUrl: String
        get() = "${origin('/')}/login"

    fun classify(url: String?): UrlCategory {
        if (url.isNullOrBlank()) return UrlCategory.BLOCKED_DANGEROUS
        val trimmed = url.trim()

        val scheme = trimmed.substringBefore(':', "").lowercase(Locale.US)

        return when (scheme) {
            "tel", "mailto", "sms", "smsto" ->
                UrlCategory.SYSTEM_HANDLER
            "http" ->
                UrlCategory.BLOCKED_INSECURE
            "javascript", "data", "file", "content", "intent" ->
                UrlCategory.BLOCKED_DANGEROUS
            "https" -> {
                // An https URL that URI cannot parse, or whose host is null, is blocked rather
                // than treated as external.
                val host = extractHost(trimmed) ?: return UrlCategory.BLOCKED_DANGEROUS
                when {
                    appHosts.contains(host.lowercase(Locale.US)) -> UrlCategory.APP
                    isPaymentHost(host) -> UrlCategory.PAYMENT
                    else -> UrlCategory.EXTERNAL
                }
            }
            else -> UrlCategory.BLOCKED_DANGEROUS
        }
    }

    fun isApp(url: String?): Boolean =
        classify(url) == UrlCategory.APP

    private fun isPaymentHost(host: String): Boolean {
        val h = host.lowercase(Locale.US)
        if (paymentHosts.contains(h)) return true
        return paymentDomainSuffixes.any { h.endsWith(it) }
    }

    fun isPageRequest(url: String): Boolean {
        if (!isApp(url)) return false
        val path = runCatching { URI(url).path }.getOrNull()?.lowercase(Locale.US) ?: ""
        if (assetPaths.any { path.startsWith(it) }) return false
        // Takes the text after the final dot of the last path segment: "/img/Logo.PNG" gives "png"
        // and is not a page, while "/account" gives "" and is a page.
        val ext = path.substringAfterLast('/', path).substringAfterLast('.', "")
        return ext !in staticExtensions
    }

    private fun extractHost(url: String): String? =
        runCatching {
            URI(url).host?.lowercase(Locale.US)
        }.getOrNull()

    fun upgradeToHttps(url: String): String? {
        val trimmed = url.trim()
        if (!trimmed.lowercase(Locale.US).startsWith("http://")) return null
        val host = extractHost(trimmed) ?: return null
        if (!appHosts.contains(host) && !isPaymentHost(host)) return null
        return "https://" + trimmed.substring("http://".length)
    }

}
