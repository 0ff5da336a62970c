/*
 * Drives a device detail screen for a Bluetooth LE device identified by the "imei" argument: it
 * shows the vehicle name, image and ride figures, reports the connection state, and lets the user
 * start a data sync from the device, unbind it, or open the settings and guide screens. In
 * onCreate the TableDetailViewModel is created, the BLE environment is set up and a connection
 * starts, either at once or after the user grants BLE permissions. onCreateView inflates the
 * binding and wires the click handlers, and onViewCreated subscribes to the view model's LiveData,
 * which drives every later UI change. When notifications turn on, the owner and user settings are
 * written to the device; sync progress feeds a dialog, and sync results are uploaded. Network
 * availability triggers uploads of cached data, and onDestroyView releases the binding, the
 * dialogs and the network callback.
 */
package com.zalleno.app.module.device.ui.device.code.detail

import account.UserHelper
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import ble.BleDeviceViewModel
import bean.DeviceDetail
import coil.load
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.ui.appcompat.button.UIButton
import com.ui.appcompat.progressbar.UIHorizontalProgressBar
import command.DeviceCommand
import databinding.FragmentTableDetailBinding
import dialog.AlertDialogBuilder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sync.SyncProgress
import theme.getAttrColor
import time.second2HMS
import toast.ToastHelper
import viewmodel.TableDetailViewModel

class TableDetailFragmentN : BaseFragment() {

    /**
     * Assigned in onCreate before any view exists, so the click handlers, observers and
     * PermissionCallback can use it without checks.
     */
    private lateinit var viewModel: TableDetailViewModel

    /**
     * Both are set in registerNetworkCallback and cleared in unregisterNetworkCallback, so they
     * are non-null only while a view exists.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "arch=========>TableDetailFragment onCreateView")

        _binding = FragmentTableDetailBinding.inflate(inflater, container, false)
        // Adds a top margin equal to the status bar height so the container starts below the
        // status bar.
        BarUtils.addMarginTopEqualStatusBarHeight(binding.container)

        binding.appbarLayout.toolbar.apply {
            navigationIcon = ContextCompat.getDrawable(context, 2131231864)

            setNavigationOnClickListener { navigateBack(it) }
            inflateMenu(2131623947)
            // The handler returns true for every item, so each menu click counts as handled.
            setOnMenuItemClickListener { item: MenuItem ->
                onMenuItemClick(item)
            }
        }

        binding.menuSycCountLayout.setOnClickListener { view -> onSyncCountClick(view) }
        binding.menuBookLayout.setOnClickListener { view -> openGuide(view) }
        binding.menuSettingLayout.setOnClickListener { view -> openSettings(view) }

        // Starts hidden; the BLE notify and connection observers show it when the link fails or
        // drops.
        binding.connectFailedLayout.visibility = View.GONE
        binding.connectFailedBtn.setOnClickListener { view -> onConnectRetryClick(view) }

        return binding.root
    }

    /**
     * Hides the failure panel and shows the connecting indicator before reconnecting; the
     * indicator is hidden again when the notify state observer sees notifications enabled.
     */
    private fun onConnectRetryClick(v: View) {
        binding.connectFailedLayout.visibility = View.GONE
        showConnecting(true)
        viewModel.connectDevice()
    }

    private fun openSettings(v: View) {
        val navController = findNavController()
        navController.navigate(2131296970, Bundle().apply {
            // The BLE MAC from the view model is passed under the "imei" key.
            putString("imei", viewModel.getBleMac())
            // With no detail loaded, no device name is sent.
            putString("deviceName", (viewModel.getDeviceDetail().value)?.vehicle?.vehicleName)
            // Falls back to "0" when no device detail has loaded yet.
            putString("value", (viewModel.getDeviceDetail().value)?.vehicle?.isStorage() ?: "0")
        })
    }

    private fun openGuide(v: View) {
        val navController = findNavController()
        navController.navigate(2131297000, Bundle().apply {
            putString("key_url", getString(2131951920))
        })
    }

    /**
     * Checks three conditions in order, and each failure shows its own toast: the device must be
     * connected, the unsynced count must be above zero (a null count counts as 0), and no ride may
     * be in progress. Only then is the confirmation dialog shown.
     */
    private fun onSyncCountClick(v: View) {
        if (!viewModel.isConnected()) {
            ToastHelper.showShort(2131951900)
            return
        }
        val count = viewModel.getUnSynDataCountInfo().value ?: 0
        if (count <= 0) {
            ToastHelper.showShort(2131951899)
            return
        }

        if (viewModel.getRideStateInfo().value?.isRiding() == true) {
            ToastHelper.showShort(2131951911)
            return
        }


        val builder = AlertDialogBuilder(requireContext())
        val view = layoutInflater.inflate(2131492982, null, false)
        builder.setView(view)
        builder.setCancelable(false)
        builder.create()
        // The dialog returned by show() is kept so the buttons can dismiss it.
        val checkDialog = builder.show()
        view.findViewById<UIButton>(2131296948).setOnClickListener { v ->
            checkDialog.dismiss()
        }

        view.findViewById<TextView>(2131296890).apply {
            // Puts the unsynced record count into the dialog's message.
            text = String.format(getString(2131951895), count)
        }

        view.findViewById<UIButton>(2131297087).setOnClickListener {
            // Turns on data notifications only if they are off, so the device's sync data can
            // reach the view model; the earlier sync data is reset before the start command is
            // sent.
            if (!viewModel.isDataNotifyEnable()) {
                viewModel.openDataNotify()
            }

            viewModel.resetRideSynData()
            viewModel.send(DeviceCommand.startSynchronousFile(), 500)
            checkDialog.dismiss()
        }

    }

    private fun navigateBack(v: View) {
        findNavController().popBackStack()
    }

    /**
     * Only the one item ID opens the unbind confirmation; the result arrives through
     * getUnbindingDeviceOk, which is observed in onViewCreated.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == 2131296886) { //删除车辆
            val builder = AlertDialogBuilder(requireContext())
            val view = layoutInflater.inflate(2131492984, null, false)
            builder.setView(view)
            builder.setCancelable(false)
            builder.create()
            val checkDialog = builder.show()
            view.findViewById<UIButton>(2131296948).setOnClickListener { v ->
                checkDialog.dismiss()
            }
            view.findViewById<UIButton>(2131297087).setOnClickListener { v ->
                viewModel.unbindingDevice(viewModel.getBleMac())
                checkDialog.dismiss()
            }

        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "arch=========>TableDetailFragment onViewCreated")
        registerNetworkCallback()
        uploadCachedDataIfOnline()
        // Every change to the unsynced count rewrites the status text.
        viewModel.getUnSynDataCountInfo().observe(viewLifecycleOwner, {
            binding.sycCountStatusTv.apply {
                text = String.format(getString(2131951910), it)
            }
        })

        viewModel.getSynDataProgress().observe(viewLifecycleOwner, {
            // Updates with a total of 0 are skipped, so no progress dialog appears before the
            // total is known.
            if (it.totalGJCount > 0) {
                updateSyncProgress(it)
            }

        })

        viewModel.getDeviceDetail().observe(viewLifecycleOwner, {
            bindDeviceDetail(it)
        })

        viewModel.getBleEnableOk().observe(viewLifecycleOwner, {
            updateBleDialog(it)
        })

        // After a successful unbind, the BLE link is dropped before leaving the screen.
        viewModel.getUnbindingDeviceOk().observe(viewLifecycleOwner, {
            if (it == true) {
                viewModel.disconnectDevice()
                navigateBack(requireView())
            }
        })
        viewModel.getSynDataResult().observe(viewLifecycleOwner, {
            // Only non-empty sync results are handed to the view model, which uploads them through
            // its cache.
            if (it.isNotEmpty()) {
                viewModel.uploadWithCache(it, requireContext())
            }
        })

        // The state strings "notification" and "indication" mean the link can receive data; any
        // other value shows the failure panel. Once the link is up, the owner code, current time
        // and zone value 8.0f are written, then the user's body and bike settings.
        viewModel.getBleNotifyState().observe(viewLifecycleOwner, {
            if (it == "notification" || it == "indication") {
                showConnecting(false)
                binding.connectFailedLayout.visibility = View.GONE
                LogUtils.d("========write config to device=======")
                val user = UserHelper.user
                // When no user is logged in, no settings are written to the device.
                if (null != user) {
                    viewModel.send(DeviceCommand.updateDeviceOwnerTimeStampAndZone(user.userCode, System.currentTimeMillis(), 8.0f), 200)
                    // Null user fields are replaced by defaults: weight 68, height 170, sex 1,
                    // bike weight 10 and circle 5, while age 25 and calorie 2 are fixed. For
                    // example, a user with only a height of 180 sends (68, 180, 1, 25, 10, 5, 2).
                    val weight = user.weight?.toInt() ?: 68
                    val height = user.height?.toInt() ?: 170
                    val sex = user.sex?.toInt() ?: 1
                    val age = 25
                    val wheelWidth = user.bikeWeight?.toInt() ?: 10
                    val wheelCircle = user.bikeCircle?.toInt() ?:5
                    val calorie = 2
                    viewModel.send(DeviceCommand.updateDeviceUserInfo(weight, height,sex, age, wheelWidth, wheelCircle, calorie), 500)
                }
            }else{
                binding.connectFailedLayout.visibility = View.VISIBLE
            }
        })

        // bindDeviceDetail styles the figures by connection state, so the detail loaded last is
        // bound again on every connect or disconnect.
        viewModel.getBleConnectedState().observe(viewLifecycleOwner, {
            if (it == false) {
                binding.connectFailedLayout.visibility = View.VISIBLE
            }
            viewModel.getDeviceDetail().value?.let { it1 -> bindDeviceDetail(it1) }
        })

        // When the device is already connected as the view is created, the connecting indicator is
        // hidden at once.
        if(viewModel.isConnected()){
            showConnecting(false)
        }

    }

    private fun updateSyncProgress(it: SyncProgress) {
        // The first update only builds and shows the dialog; the progress bar is set only from the
        // second update on, and the dialog is cleared once isSyncEnd() is true (even on the first
        // update) so the next sync builds a new one.
        val dialog = syncProgressDialog
        if (dialog == null) {
            val builder = AlertDialogBuilder(requireContext())
            val view = layoutInflater.inflate(2131492978, null, false)
            builder.setView(view)
            builder.setCancelable(false)
            builder.create()
            val progressTv = view.findViewById<TextView>(2131296890)

            // The message shows the total count, the current index and the percent of the current
            // item.
            progressTv.text = String.format(
                getString(2131951924), it.totalGJCount, it.curGJCountIndex, it.curGJPercent
            )
            syncProgressDialog = builder.show()

        } else {
            val pg = dialog.findViewById<UIHorizontalProgressBar>(2131297108)
            pg?.progress = it.curGJPercent

            syncProgressDialog?.findViewById<TextView>(2131296890)?.let { tv ->
                tv.text = String.format(
                    getString(2131951924), it.totalGJCount, it.curGJCountIndex, it.curGJPercent
                )
            }
        }
        if(it.isSyncEnd()){
            syncProgressDialog?.dismiss()
            syncProgressDialog = null
        }
    }


    /**
     * Reuses a single dialog: true dismisses it, and false builds it once and shows it again. It
     * cannot be cancelled, so its only button asks the view model to enable Bluetooth, and the
     * dialog closes when getBleEnableOk reports true.
     */
    private fun updateBleDialog(it: Boolean) {
        if (it) {
            bleDisabledDialog?.dismiss()
        } else {

            if (bleDisabledDialog == null) {
                val builder = AlertDialogBuilder(requireContext())
                builder.setTitle(2131951829)
                builder.setMessage(2131951830)
                builder.setPositiveButton(2131951861) { di, _ ->
                    onEnableBleConfirmed(di)
                }
                builder.setCancelable(false)
                bleDisabledDialog = builder.create()
            }

            bleDisabledDialog?.show()
        }
    }

    private fun onEnableBleConfirmed(di: DialogInterface) {
        viewModel.enableBle()
    }

    /**
     * Any missing cycling log or field is shown as "0"; duration is converted by second2HMS after
     * being cast to Long.
     */
    private fun bindDeviceDetail(data: DeviceDetail) {
        binding.appbarLayout.toolbar.title = data.vehicle.vehicleName
        binding.deviceLogoImv.load(data.vehicle.imgUrl)

        binding.rideKmValueTv.text = data.cyclingLog?.vehicleDistance?.toString() ?: "0"

        val timeStr = data.cyclingLog?.duration?.let {
            second2HMS(it.toLong())
        } ?: "0"

        binding.rideTimeValueTv.text = timeStr
        binding.rideAvValueTv.text = data.cyclingLog?.uniformSpeed?.toString() ?: "0"
        binding.rideCalValueTv.text = data.cyclingLog?.dischargeNum?.toString() ?: "0"

        // A connected device shows its logo fully opaque and an unconnected one at half opacity,
        // and the text colors and icons below are chosen by the same check.
        binding.deviceLogoImv.alpha = if (viewModel.isConnected()) 1f else 0.5f

        binding.rideKmValueTv.setTextColor(requireContext().getAttrColor(if(viewModel.isConnected()) 2130968941 else 2130968909))
        binding.rideTimeValueTv.setTextColor(requireContext().getAttrColor(if(viewModel.isConnected()) 2130968941 else 2130968909))
        binding.rideAvValueTv.setTextColor(requireContext().getAttrColor(if(viewModel.isConnected()) 2130968941 else 2130968909))
        binding.rideCalValueTv.setTextColor(requireContext().getAttrColor(if(viewModel.isConnected()) 2130968941 else 2130968909))

        binding.rideKmImv.setImageResource(if(viewModel.isConnected()) 2131231550 else 2131231549)
        binding.rideTimeImv.setImageResource(if(viewModel.isConnected()) 2131231642 else 2131231641)
        binding.rideAvImv.setImageResource(if(viewModel.isConnected()) 2131231500 else 2131231499)
        binding.rideCalImv.setImageResource(if(viewModel.isConnected()) 2131231503 else 2131231502)

    }

    /**
     * Valid only between onCreateView and onDestroyView; the !! getter throws if it is read
     * outside that window. Observers use viewLifecycleOwner, so they stop before the binding is
     * cleared.
     */
    private var _binding: FragmentTableDetailBinding? = null
    private val binding: FragmentTableDetailBinding get() = _binding!!

    /**
     * The BLE dialog is kept so it can be reused, and the sync dialog holds the run in progress;
     * both are cleared in onDestroyView.
     */
    private var bleDisabledDialog: AlertDialog? = null
    private var syncProgressDialog: AlertDialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "arch=========>TableDetailFragment onAttach context")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "arch=========>TableDetailFragment onCreate")

        // Scoped to this fragment, so the view model outlives view recreation but not the fragment
        // itself.
        viewModel = ViewModelProvider(this).get(TableDetailViewModel::class.java)
        // A missing or empty "imei" leaves the fragment; its later callbacks still run and use
        // viewModel, which is why it is created before this check.
        val imei = requireArguments().getString("imei")
        if (imei.isNullOrEmpty()) {
            ToastHelper.showShort(2131951986)
            findNavController().popBackStack()
            return
        }

        // The BLE environment is set up for this MAC before any connect call.
        viewModel.initBleEnvi(imei)

        // Without BLE permissions no connection starts; it starts only after the user confirms and
        // grants them, and declining leaves the device unconnected.
        if (!PermissionUtils.isGranted(*BleDeviceViewModel.PERMISSION_BLE)) {
            with(AlertDialogBuilder(requireContext())) {
                setTitle(2131952266)
                setMessage(2131952262)
                setCancelable(false)
                setPositiveButton(2131951861) { di, _ ->
                    onPermissionDialogConfirmed(di)
                }
                setNegativeButton(2131951860) { di, _ -> onDialogIgnored(di) }
                create()
                show()
            }

        } else {
            viewModel.connectDevice()
        }

    }

    /**
     * Declining the permission dialog does nothing, so the screen stays unconnected until the
     * permissions are granted.
     */
    private fun onDialogIgnored(di: DialogInterface) {

    }

    private fun onPermissionDialogConfirmed(di: DialogInterface) {
        PermissionUtils.permission(*BleDeviceViewModel.PERMISSION_BLE)
            .callback(PermissionCallback(this@TableDetailFragmentN))
            .request()
    }


    /**
     * Holds the fragment so a grant can start the connection; a denial does nothing.
     */
    class PermissionCallback(private val fragment: TableDetailFragmentN) : PermissionUtils.FullCallback {
        override fun onGranted(granted: MutableList<String>) {
            fragment.viewModel.connectDevice()
        }

        override fun onDenied(deniedForever: MutableList<String>, denied: MutableList<String>) {

        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes this device's BLE callback from the view model when the fragment is finally
        // destroyed, not on view recreation.
        viewModel.rmBleCallBack(viewModel.getBleMac())
        Log.d(TAG, "arch=========>TableDetailFragment onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // The dialogs belong to this view's window; a new view builds its own when needed.
        bleDisabledDialog?.dismiss()
        bleDisabledDialog = null
        syncProgressDialog?.dismiss()
        syncProgressDialog = null
        Log.d(TAG, "arch=========>TableDetailFragment onDestroyView")
        // The view model's location updates and the network callback are tied to the view, so they
        // stop with it.
        viewModel.stopLocationUpdates()
        unregisterNetworkCallback()
    }

    override fun onDetach() {
        super.onDetach()
        Log.d(TAG, "arch=========>TableDetailFragment onDetach")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "arch=========>TableDetailFragment onPause")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "arch=========>TableDetailFragment onResume")
        // Every resume refreshes the device info and requests the device detail again, which
        // reaches the UI through the getDeviceDetail observer.
        viewModel.delayGetDeviceInfo()
        viewModel.getDeviceDetail(viewModel.getBleMac())
    }


    override fun onStop() {
        super.onStop()
        Log.d(TAG, "arch=========>TableDetailFragment onStop")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.d(TAG, "arch=========>TableDetailFragment onViewStateRestored")
    }

    // 注册网络状态回调
    private fun registerNetworkCallback() {
        connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // onAvailable runs on a ConnectivityManager thread, so the upload is started through
        // lifecycleScope and deferred until the fragment is resumed; it fires each time a matching
        // network becomes available.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                if(isAdded && context!=null) {
                    lifecycleScope.launchWhenResumed {
                        viewModel.tryUploadAllCachedData(requireContext())
                    }
                }
            }
        }

        // Only networks that report internet capability trigger the callback.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback?.let {
            connectivityManager?.registerNetworkCallback(request, it)
        }
    }

    /**
     * Both fields are nulled, so a second call does nothing.
     */
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            connectivityManager?.unregisterNetworkCallback(it)
        }
        networkCallback = null
        connectivityManager = null
    }

    /**
     * With no active network, getNetworkCapabilities returns null and the result is false.
     */
    private fun hasInternetCapability(manager: ConnectivityManager): Boolean {
        val activeNetwork = manager.activeNetwork
        val capabilities = manager.getNetworkCapabilities(activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Depends on registerNetworkCallback having set connectivityManager first, which is why
     * onViewCreated calls it second. After the online check it waits one second and checks isAdded
     * again, since the fragment may have been removed during the delay.
     */
    private fun uploadCachedDataIfOnline() {
        lifecycleScope.launch {
            val manager = connectivityManager ?: return@launch
            if (!hasInternetCapability(manager) || !isAdded) {
                return@launch
            }
            delay(1000)
            if(isAdded) {
                viewModel.tryUploadAllCachedData(requireContext())
            }
        }
    }

    companion object {
        private const val TAG = "TableDetailFragment"
    }


    /**
     * True shows both the connecting title and the loading bar; false hides both.
     */
    private fun showConnecting(enable:Boolean){
        if(enable){
            binding.titleConnectingTv.visibility = View.VISIBLE
            binding.loadingBar.visibility = View.VISIBLE
        }else{
            binding.titleConnectingTv.visibility = View.GONE
            binding.loadingBar.visibility = View.GONE
        }
    }
}
