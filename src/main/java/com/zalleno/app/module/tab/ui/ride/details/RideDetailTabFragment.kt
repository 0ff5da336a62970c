/*
 * Shows the details of one ride, identified by the "id" argument, in switchable child fragments
 * under a toolbar with back and share actions. onCreate reads the id, asks the view model to load
 * the ride detail, and pops the back stack when the id is missing. onCreateView builds the tabs,
 * maps each added tab to its child fragment, shows the first one and hands later selections to
 * TabSelectionListener, which calls changeTab. The share menu item checks storage permissions,
 * requesting them through PermissionCallback when missing, before navigating to the share screen
 * with the same id.
 */
package com.zalleno.app.module.tab.ui.ride.details

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.zalleno.app.R
import com.ui.appcompat.tablayout.UITabLayout
import ride.RideDetailViewModel
import chart.ChartTabFragment
import data.DataTabFragment
import trajectory.TrajectoryTabFragment
import base.BaseFragment
import databinding.FragmentRideDetailTabBinding
import toast.ToastHelper

/**
 * 骑行页-骑行详情
 */
class RideDetailTabFragment : BaseFragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; it is cleared there so
     * the fragment keeps no reference to a destroyed view hierarchy.
     */
    private var _binding: FragmentRideDetailTabBinding? = null
    private lateinit var rideDetailViewModel: RideDetailViewModel
    private var rideId: String? = null

    /**
     * Throws if read outside that window, for example from a callback that arrives after
     * onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "arch=========>RideDetailTabFragment onAttach context")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "arch=========>RideDetailTabFragment onCreate")

        // Scoped to this fragment, so the same view model instance survives configuration changes
        // that recreate the fragment.
        rideDetailViewModel = ViewModelProvider(this).get(RideDetailViewModel::class.java)

        // requireArguments throws if the fragment was created without arguments at all; a bundle
        // that merely lacks "id" yields null instead.
        rideId = requireArguments().getString("id")
        // Popping does not end onCreate; the let below simply skips the request when the id is
        // null.
        if (rideId == null) {
            findNavController().popBackStack()
        }

        rideId?.let {
            rideDetailViewModel.requestRideDetail(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRideDetailTabBinding.inflate(inflater, container, false)

        // Pushes the content below the status bar by adding the status bar height as a top margin.
        BarUtils.addMarginTopEqualStatusBarHeight(binding.container)

        binding.appbarLayout.toolbar.apply {
            title = getString(R.string.module_tab_ride_detail_title)

            setNavigationIcon(
                ContextCompat.getDrawable(context, R.drawable.svg_arrow_left_day)
            )
            setNavigationOnClickListener { onNavigationClick(it) }

            inflateMenu(R.menu.menu_share)
            // onMenuItemClick returns true for every item, so each menu click is reported as
            // handled, not only share.
            setOnMenuItemClickListener { return@setOnMenuItemClickListener onMenuItemClick(it) }
        }

        binding.tabLayout.apply {
            tabMode = UITabLayout.MODE_FIXED

            val trajectoryTab: UITabLayout.Tab =
                newTab().apply {
                    tag = TAB_TRAJECTORY
                    text = getString(R.string.module_tab_ride_detail_trajectory)
                }
            // Created but never added to the tab layout
            val powerTab: UITabLayout.Tab =
                newTab().apply {
                    tag = TAB_POWER
                    text = getString(R.string.module_tab_ride_detail_power)
                }
            val chartTab: UITabLayout.Tab =
                newTab().apply {
                    tag = TAB_CHART
                    text = getString(R.string.module_tab_ride_detail_chart)
                }
            val dataTab: UITabLayout.Tab =
                newTab().apply {
                    tag = TAB_DATA
                    text = getString(R.string.module_tab_ride_detail_data)
                }

            addTab(trajectoryTab)
            addTab(chartTab)
            addTab(dataTab)

            // Only the trajectory child receives the ride id, under the key "cyclingLogId"; the
            // chart and data children are created with no arguments here.
            val trajectoryFragment = TrajectoryTabFragment().apply {
                arguments = Bundle().apply {
                    putString("cyclingLogId", rideId)
                }
            }
            // Keyed by the tab objects created above; a tab with no entry is ignored both by the
            // initial display and by TabSelectionListener.
            val fragments: Map<UITabLayout.Tab, BaseFragment> = mapOf(
                    trajectoryTab to trajectoryFragment,
                    chartTab to ChartTabFragment(),
                    dataTab to DataTabFragment()
                )
            // Index 0 is the trajectory tab because it was added first. Its fragment is shown
            // directly because the listener is attached only afterwards, so this selection does
            // not reach it.
            val tabAt = getTabAt(0)
            selectTab(tabAt)
            fragments[tabAt]?.let { changeTab(it) }
            addOnTabSelectedListener(TabSelectionListener(fragments, this@RideDetailTabFragment))
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "arch=========>RideDetailTabFragment onViewCreated")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.d(TAG, "arch=========>RideDetailTabFragment onViewStateRestored")
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "arch=========>RideDetailTabFragment onStart")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "arch=========>RideDetailTabFragment onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "arch=========>RideDetailTabFragment onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "arch=========>RideDetailTabFragment onStop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null

        Log.d(TAG, "arch=========>RideDetailTabFragment onDestroyView")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "arch=========>RideDetailTabFragment onDestroy")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d(TAG, "arch=========>RideDetailTabFragment onDetach")
    }

    /**
     * Shows the fragment if it is already added; otherwise replaces whatever occupies
     * fragmentContainerView with it. Because replace removes the previous child, a fragment
     * switched away from goes through replace again on its next selection. fragment.tag is null
     * for a fragment that was never added.
     */
    fun changeTab(fragment: Fragment) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        if (fragment.isAdded) {
            fragmentTransaction.show(fragment)
        } else {
            fragmentTransaction.replace(
                R.id.fragmentContainerView,
                fragment,
                fragment.tag
            )
        }
        // Allows the switch to be committed even after the fragment's state has been saved, at the
        // cost that the change may be lost if that state is restored.
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun onNavigationClick(v: View) {
        findNavController().popBackStack()
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_share) {
            // Both storage permissions must already be granted to share at once; otherwise they
            // are requested and PermissionCallback continues the flow.
            val permissions = storagePermissions
            if (PermissionUtils.isGranted(*permissions)) {
                actionShareEvent()
            } else {
                PermissionUtils.permission(*permissions)
                    .callback(PermissionCallback(this)).request()
            }
        }
        return true
    }

    /**
     * Navigates to the share screen, passing the ride id under "id". It is public so that
     * PermissionCallback can resume the share once the permissions are granted.
     */
    fun actionShareEvent() {
        val id = rideId
        if (id != null) {
            findNavController().navigate(
                R.id.action_rideDetailTabFragment_to_rideSharedFragment,
                Bundle().apply {
                    putString("id", id)
                }
            )
        } else {
            ToastHelper.showShort("id is not null")
        }
    }

    /**
     * On grant it resumes sharing; on denial it only logs and shows a toast, so the user has to
     * tap share again.
     */
    class PermissionCallback(private val fragment: RideDetailTabFragment) :
        PermissionUtils.FullCallback {

        override fun onGranted(granted: List<String>) {
            LogUtils.i("onGranted :$granted")
            fragment.actionShareEvent()
        }

        override fun onDenied(deniedForever: List<String>, denied: List<String>) {
            LogUtils.e("pickImageFile onDenied:$denied")
            ToastHelper.showShort("onDenied")
        }
    }

    class TabSelectionListener(
        private val fragments: Map<UITabLayout.Tab, BaseFragment>,
        private val fragment: RideDetailTabFragment
    ) : UITabLayout.OnTabSelectedListener {

        /**
         * Swaps the visible child fragment. Unselection and reselection do nothing, so tapping the
         * current tab again has no effect.
         */
        override fun onTabSelected(tab: UITabLayout.Tab) {
            fragments[tab]?.let { fragment.changeTab(it) }
        }

        override fun onTabUnselected(tab: UITabLayout.Tab) {
        }

        override fun onTabReselected(tab: UITabLayout.Tab) {
        }
    }

    companion object {
        private const val TAG = "RideDetailTabFragment"

        private const val TAB_TRAJECTORY = "TAB_TRAJECTORY"
        private const val TAB_POWER = "TAB_POWER"
        private const val TAB_CHART = "TAB_CHART"
        private const val TAB_DATA = "TAB_DATA"

        /**
         * Checked and requested together before sharing; both must be granted.
         */
        private val storagePermissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }
}
