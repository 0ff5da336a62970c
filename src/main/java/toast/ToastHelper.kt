/*
 * Shows short toasts through the application context, so callers need no Context; the resource
 * form reads the string first.
 */
package toast

import android.widget.Toast
import androidx.annotation.StringRes
import com.blankj.utilcode.util.Utils

object ToastHelper {
    fun showShort(@StringRes resId: Int) = showShort(Utils.getApp().getString(resId))

    fun showShort(text: String) = Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show()
}
