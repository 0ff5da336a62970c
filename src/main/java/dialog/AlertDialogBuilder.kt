package dialog

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** The app's dialog builder (also imported as DialogBuilder). */
open class AlertDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context)
