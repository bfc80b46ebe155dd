package helpers

import android.view.View
import android.view.animation.Interpolator

/**
 * Fades of the lock screens. onEnd runs when the fade has ended.
 */
object AnimUtils {

    /**
     * Fades the view in from transparent and makes it visible.
     */
    @JvmStatic
    fun animate(view: View, duration: Long, interpolator: Interpolator? = null, onEnd: (() -> Unit)? = null) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        val animator = view.animate().alpha(1f).setDuration(duration).withEndAction { onEnd?.invoke() }
        if (interpolator != null) animator.interpolator = interpolator
    }

    /**
     * Fades the view out; after onEnd it is opaque again, still visible.
     */
    @JvmStatic
    fun fadeOut(view: View, duration: Long, onEnd: (() -> Unit)? = null) {
        view.animate().alpha(0f).setDuration(duration).withEndAction {
            onEnd?.invoke()
            view.alpha = 1f
        }
    }

    /**
     * Fades the view out and leaves it gone.
     */
    @JvmStatic
    fun hide(view: View, duration: Long, onEnd: (() -> Unit)? = null) {
        fadeOut(view, duration) {
            view.visibility = View.GONE
            onEnd?.invoke()
        }
    }
}
