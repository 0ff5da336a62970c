package base

import androidx.fragment.app.Fragment

/** The base of the app's screens. */
open class BaseFragment : Fragment()
