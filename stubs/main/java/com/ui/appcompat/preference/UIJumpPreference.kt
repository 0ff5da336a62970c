// Stand-in for the UI kit's UIJumpPreference: a row that opens something, its status text shown as the summary.
package com.ui.appcompat.preference

import android.content.Context
import android.util.AttributeSet

class UIJumpPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    UIPreference(context, attrs) {
    fun setStatusText1(text: CharSequence?) {
        summary = text
    }
}
