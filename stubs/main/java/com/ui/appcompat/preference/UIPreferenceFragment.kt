// Stand-in for the UI kit's UIPreferenceFragment: a PreferenceFragmentCompat under a toolbar with title and back.
package com.ui.appcompat.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat

/**
 * The list sits under a toolbar whose title and back listener come from the two open methods, read
 * once per view.
 */
abstract class UIPreferenceFragment : PreferenceFragmentCompat() {
    lateinit var toolbar: Toolbar

    open fun getTitle(): String = ""

    open fun getNavigationOnClickListener(): View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = super.onCreateView(inflater, container, savedInstanceState)
        toolbar = Toolbar(inflater.context).apply {
            title = getTitle()
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener(getNavigationOnClickListener())
        }
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }
}
