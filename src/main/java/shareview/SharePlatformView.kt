package shareview

import android.content.Context
import android.view.Gravity
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView

/** A share platform's button: its icon above its label. */
class SharePlatformView(context: Context) : AppCompatTextView(context) {
    init {
        gravity = Gravity.CENTER
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun setImageResource(@DrawableRes resId: Int) = setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0)
}
