package splash

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.util.Property
import android.view.View
import com.google.android.material.progressindicator.LinearProgressIndicator

/** The splash's animation: the pulsing [logo] and the progress bar [target]. */
class ProgressState(private val logo: View, val target: LinearProgressIndicator) {
    val handler = Handler(Looper.getMainLooper())
    private val pulses = ArrayList<ObjectAnimator>()
    var running = false
    var step = 0
    var completed = false
    var progress = 0

    /** Starts an endless pulse of [property] between [from] and [to]. */
    fun addPulse(property: Property<View, Float>, from: Float, to: Float) {
        pulses += ObjectAnimator.ofFloat(logo, property, from, to).apply {
            duration = PULSE_MS
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
        running = true
    }

    fun stop() {
        pulses.forEach { it.cancel() }
        pulses.clear()
        running = false
    }

    private companion object {
        const val PULSE_MS = 700L
    }
}
