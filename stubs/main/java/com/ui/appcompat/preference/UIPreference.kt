// Stand-in for the UI kit's UIPreference: a plain androidx Preference row.
package com.ui.appcompat.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

open class UIPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs)
