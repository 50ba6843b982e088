package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.peltanor.pro.R

/** View binding of `res/layout/main.xml`. */
class MainBinding private constructor(val root: View) {
    val webView: WebView = root.findViewById(R.id.web_view)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val splashContent = SplashContent(root.findViewById(R.id.splash_content))
    val errorContent = ErrorContent(root.findViewById(R.id.error_content))
    val offlineContent = OfflineContent(root.findViewById(R.id.offline_content))
    val loadingContent = LoadingContent(root.findViewById(R.id.loading_content))

    class SplashContent(val root: View) {
        val versionText: TextView = root.findViewById(R.id.version_text)
        val logoContainer = LogoContainer(root.findViewById(R.id.logo_container))
    }

    class LogoContainer(val root: View) {
        val logo: ImageView = root.findViewById(R.id.logo)
        val progress: LinearProgressIndicator = root.findViewById(R.id.progress)
    }

    class ErrorContent(val root: View) {
        val title: TextView = root.findViewById(R.id.error_title)
        val message: TextView = root.findViewById(R.id.error_message)
        val icon: ImageView = root.findViewById(R.id.error_icon)
        val retryButton: Button = root.findViewById(R.id.error_retry)
        val secondaryButton: Button = root.findViewById(R.id.error_secondary)
    }

    class OfflineContent(val root: View) {
        val retryButton: Button = root.findViewById(R.id.offline_retry)
        val settingsButton: Button = root.findViewById(R.id.offline_settings)
    }

    class LoadingContent(val root: View) {
        val shimmer: ShimmerFrameLayout = root.findViewById(R.id.shimmer)
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = MainBinding(inflater.inflate(R.layout.main, null, false))
    }
}
