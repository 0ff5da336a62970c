/*
 * Shows the user's ride log list and summary, and routes taps to the ride detail or overview
 * screens. The owner calls listRideData to start a load, and the fragment observes the view
 * model's result to refresh the summary view, ride count, list background and adapter. Tapping a
 * ride first checks the location permission and, if needed, asks for it through a dialog before
 * navigating to ride_details. The mileage-ranking and share taps open ride_overview with the
 * current rideType.
 */
package com.zalleno.app.module.tab.ui.ride

import adapter.RideAdapter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.PermissionUtils
import com.zalleno.app.R
import databinding.RideDataListBinding
import dialog.AlertDialogBuilder
import location.LocationTracker
import toast.ToastHelper
import viewmodel.RideDataViewModel

class RideDataListFragmentN : Fragment(R.layout.ride_data_list) {

    companion object {
        fun newInstance(): RideDataListFragmentN {
            return RideDataListFragmentN()
        }
    }

    private lateinit var binding: RideDataListBinding
    /**
     * This is assigned in onCreate, so calling listRideData before the fragment is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: RideDataViewModel
    private lateinit var rideAdapter: RideAdapter
    /**
     * Holds "3" until listRideData sets it. It is passed to the summary view and sent as the "id"
     * argument to the overview screen.
     */
    private var rideType: String = "3"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to `this` ties the view model to the fragment, so loaded data survives
        // configuration changes.
        viewModel = ViewModelProvider(this)[RideDataViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = RideDataListBinding.bind(view)

        // See historical mileage and ranking
        binding.rideSummaryView.setOnMileageRankingClickedListener {
            navigateToOverview()
        }
        setupRideList()
    }

    private fun setupRideList() {
        rideAdapter = RideAdapter(
            onRideClick = { rideId -> requestPermission(rideId) },
            onShareClick = { navigateToOverview() }
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = rideAdapter
        }

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // updates never reach a stale binding.
        viewModel.getRideData()
            .observe(viewLifecycleOwner) { data ->
                binding.rideSummaryView.setData(data.sum, data.ranking, rideType)

                // The ride count fills the ride_num_count format. For example, four logs yield
                // that string formatted with 4.
                binding.rideNumTimes.text = String.format(
                    getString(R.string.ride_num_count),
                    data.cyclingLogList.size
                )

                // INVISIBLE rather than GONE keeps the background's layout space when the list is
                // empty.
                if (data.cyclingLogList.size > 0) {
                    binding.rideItemListBgLl.visibility = View.VISIBLE
                } else {
                    binding.rideItemListBgLl.visibility = View.INVISIBLE
                }

                rideAdapter.submitList(data.cyclingLogList) {}
                binding.recyclerView.scrollToPosition(0)

            }
    }

    private fun requestPermission(id: String) {
        val isGranted = PermissionUtils.isGranted(*LocationTracker.PERMISSION_LOCATION_GROUP)
        if (!isGranted) {
            val builder = AlertDialogBuilder(requireContext())
            builder.setTitle(R.string.dialog_request_permission_title)
            builder.setMessage(R.string.dialog_request_permission_message)
            // A non-cancelable dialog forces an explicit choice. Cancel closes it and leaves the
            // ride unopened.
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.common_confirm) { _, _ ->
                PermissionUtils.permission(*LocationTracker.PERMISSION_LOCATION_GROUP)
                    .callback(PermissionCallback(this, id))
                    .request()
            }
            builder.setNegativeButton(R.string.common_cancel) { _, _ ->
            }
            builder.create()
            builder.show()
        } else  {
            // The permission is already held, so this navigates straight away, with the ride id
            // under the key "id".
            val navController = findNavController()
            val bundle = Bundle()
            bundle.putString("id", id)
            navController.navigate(R.id.ride_details, bundle)
        }
    }

    private fun navigateToOverview() {
        val navController = findNavController()
        val bundle = Bundle()
        // The overview reads the same "id" key that ride_details uses for a ride id, but here it
        // carries rideType.
        bundle.putString("id", rideType)
        navController.navigate(R.id.ride_overview, bundle)
    }

    // Opens the ride details once the location permission has been granted
    private class PermissionCallback(
        private val fragment: RideDataListFragmentN,
        private val id: String
    ) : PermissionUtils.FullCallback {
        /**
         * This mirrors the granted branch of requestPermission and navigates through the fragment
         * held by this callback.
         */
        override fun onGranted(granted: MutableList<String>) {
            val navController = fragment.findNavController()
            val bundle = Bundle()
            bundle.putString("id", id)
            navController.navigate(R.id.ride_details, bundle)
        }

        /**
         * Denied and permanently denied cases give the same toast, and no navigation happens.
         */
        override fun onDenied(deniedForever: MutableList<String>, denied: MutableList<String>) {
            ToastHelper.showShort(R.string.error_permission_denied)
        }
    }

    /**
     * This is called by the owner to load a group and type. rideType is stored first so the
     * summary shown on the next result and the overview argument use the new type.
     */
    fun listRideData(group: String, type: String) {
        rideType = type
        viewModel.listRideData(group, type)
    }

}
