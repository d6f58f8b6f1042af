package core

import android.view.View

/**
 * Ids come from View.generateViewId, which skips the range aapt gives resource ids.
 */
object ViewIdGenerator {
    /** A view id that no other view of the app holds. */
    fun generate(): Int = View.generateViewId()
}
