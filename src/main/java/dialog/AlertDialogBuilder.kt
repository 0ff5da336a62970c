package dialog

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** The app's dialog builder. */
open class AlertDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context)
