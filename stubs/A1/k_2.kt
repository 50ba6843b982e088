// Stand-in for core-splashscreen's SplashScreen implementation, the base of SplashController; does nothing itself.
package A1

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue

open class k_2(val g: Activity) {
    var h: L0.h_2? = null

    fun A(theme: Resources.Theme, typedValue: TypedValue) = Unit

    open fun u() = Unit

    open fun z(condition: L0.h_2) {
        h = condition
    }
}
