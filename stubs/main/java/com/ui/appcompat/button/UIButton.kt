package com.ui.appcompat.button

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/** Stand-in for the UI kit's button: Material's button. */
class UIButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs)
