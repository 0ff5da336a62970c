// Stand-in for the UI kit's UIPreferenceCategory: an androidx PreferenceCategory.
package com.ui.appcompat.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

class UIPreferenceCategory(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs)
