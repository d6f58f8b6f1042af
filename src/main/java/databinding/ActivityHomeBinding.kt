/*
 * Inflates activity_home without a parent and exposes its root and the tab bar found by id.
 */
package databinding

import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.tabs.TabLayout
import core.R

/**
 * View binding of layout activity_home, as the generated class would be.
 */
class ActivityHomeBinding private constructor(
    val root: ConstraintLayout,
    val tabLayout: TabLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityHomeBinding {
            // A null parent with attachToRoot false returns the layout's own root, so the cast
            // holds only while that root is a ConstraintLayout.
            val root = inflater.inflate(R.layout.activity_home, null, false) as ConstraintLayout
            return ActivityHomeBinding(root, root.findViewById(R.id.tabLayout))
        }
    }
}
