/*
 * Resolves a theme attribute to a colour int.
 */
package theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/** The colour a theme attribute resolves to. */
fun Context.getAttrColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // A resourceId means the attribute points to a colour resource; otherwise data holds an inline
    // colour, and an unresolved attribute gives 0.
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}
