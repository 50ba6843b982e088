package app.splash

import android.view.View
import android.view.ViewTreeObserver

/** Holds the first frame while the controller's keep condition holds. */
class SplashPreDrawListener(
    private val controller: SplashController,
    private val contentView: View,
    private val kind: Int,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (controller.h?.a() == true) return false
        contentView.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
