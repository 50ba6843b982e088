package main.handlers

import android.webkit.ValueCallback
import com.peltanor.pro.ui.main.MainActivity

/** Receives the page's header/footer insets and caches them as skeleton margins. */
class ChromeInsetsCallback(private val activity: MainActivity) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) = DelayedTask(activity, value, 1).run()
}
