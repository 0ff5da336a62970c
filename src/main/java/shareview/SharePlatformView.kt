/*
 * A centred, padded text button for a share platform; setImageResource draws the icon above the
 * text at its intrinsic size.
 */
package shareview

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

class SharePlatformView(context: Context) : AppCompatTextView(context) {
    init {
        gravity = Gravity.CENTER
        setPadding(16, 16, 16, 16)
    }

    fun setImageResource(resId: Int) = setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0)
}
