package com.ui.appcompat.progressbar

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** Stand-in for the UI kit's horizontal progress bar: a horizontal ProgressBar (0..100). */
class UIHorizontalProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal)
