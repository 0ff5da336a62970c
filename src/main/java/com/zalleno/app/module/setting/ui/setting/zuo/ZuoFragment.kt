/*
 * Shows a settings screen that connects to a BLE device chosen by an imei argument, searches for
 * devices and lists the results. onCreatePreferences assigns the ViewModel, passes it the imei and
 * connects, either at once or after a permission dialog, then inflates the preference XML.
 * onViewCreated observes four ViewModel LiveData streams: Bluetooth-enabled state drives a
 * blocking dialog, connection state sets the toolbar title, a key-state string fills the search
 * row, and each search result list rebuilds the tappable device rows. The observers read
 * viewModel, so it must be assigned before onViewCreated runs.
 */
package com.zalleno.app.module.setting.ui.setting.zuo

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import ble.BleDeviceViewModel
import com.blankj.utilcode.util.PermissionUtils
import com.zalleno.app.R
import com.ui.appcompat.preference.UIJumpPreference
import com.ui.appcompat.preference.UIPreference
import com.ui.appcompat.preference.UIPreferenceCategory
import com.ui.appcompat.preference.UIPreferenceFragment
import dialog.AlertDialogBuilder
import toast.ToastHelper
import viewmodel.ZuoViewModel

class ZuoFragment : UIPreferenceFragment() {
    /**
     * Assigned in onCreatePreferences and read by every later callback; reading it before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ZuoViewModel

    /**
     * Kept so the zuoConnectKeyState observer can write into the search row; stays null when the
     * XML has no key_pref_search row, and the ?. calls then do nothing.
     */
    private var searchPreference: UIJumpPreference? = null

    override fun getTitle(): String {
        return getString(R.string.zuo_title)
    }

    override fun getNavigationOnClickListener(): View.OnClickListener {
        return View.OnClickListener {
            // Popping the back stack removes this screen, which leads to onDestroyView and its
            // disconnect.
            findNavController().popBackStack()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "arch=========>ZuoFragment onAttach context")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "arch=========>ZuoFragment onCreate")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        Log.d(TAG, "arch=========>ZuoFragment onCreatePreferences")
        //初始化ViewModel
        viewModel = ViewModelProvider(this).get(ZuoViewModel::class.java)
        // Everything below depends on the imei argument. When it is null or empty the screen
        // toasts, pops itself and returns before the BLE setup; the ViewModel already exists.
        val imei = requireArguments().getString("imei")
        if (imei.isNullOrEmpty()) {
            ToastHelper.showShort(R.string.setting_vehicle_zuo_mac_error)
            findNavController().popBackStack()
            return
        }
        // Runs before either connectDevice call below, so the ViewModel holds the imei before any
        // connection attempt.
        viewModel.initBleEnvi(imei)

        //初始化连接设备，如果有权限，则直接连接
        if (!PermissionUtils.isGranted(*BleDeviceViewModel.PERMISSION_BLE)) {
            //构建权限提示对话框
            val permissionBuilder = AlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_title_permiss_rationale)
                .setMessage(R.string.dialog_message_permiss_rationale)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_confirm) { dialog, which ->
                    //去权限请求
                    PermissionUtils.permission(*BleDeviceViewModel.PERMISSION_BLE)
                        .callback(object : PermissionUtils.FullCallback {
                            // When permission was missing, this is the only place that connects;
                            // cancelling the dialog or denying the request leaves the device
                            // unconnected from this screen.
                            override fun onGranted(granted: List<String>) {
                                viewModel.connectDevice()
                            }

                            override fun onDenied(
                                deniedForever: List<String>,
                                denied: List<String>
                            ) {
                                //当用户选择"拒绝"或者"永久拒绝"时
                            }
                        })
                        .request()
                }
                .setNegativeButton(R.string.btn_cancel) { dialog, which ->
                }
            permissionBuilder.create()
            permissionBuilder.show()
        } else {
            //有权限，直接连接设备
            viewModel.connectDevice()
        }
        //开始构建页面
        addPreferencesFromResource(R.xml.preferences_zuo)

        // 初始化点击搜索时间
        val lastSearchClickTime = LongArray(1)
        // The click time is kept in a one-element array so the listener lambda can update it; it
        // starts at 0, so the first tap always passes the check.
        findPreference<UIJumpPreference>("key_pref_search")?.run {
            searchPreference = this
            setStatusText1(getString(R.string.setting_vehicle_zuo_search_device))
            setOnPreferenceClickListener {
                val currTime = System.currentTimeMillis()
                // Example: taps at 10 000 ms and 12 500 ms differ by 2 500, which is under 3 000,
                // so the second tap only warns and leaves the stored time at 10 000; a tap at 13
                // 000 then passes.
                if (currTime - lastSearchClickTime[0] < 3 * 1000) {
                    ToastHelper.showShort(R.string.setting_vehicle_zuo_frequently_search_warn)
                    // Returns true, so the click counts as handled even when the search is
                    // skipped.
                    return@setOnPreferenceClickListener true
                }
                lastSearchClickTime[0] = currTime
                viewModel.sendToSearch()
                true
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Also runs after the early return; viewModel is set before it, so this is safe.
        viewModel.rmBleCallBack(viewModel.bleMac)
        Log.d(TAG, "arch=========>ZuoFragment onDestroy")
    }

    /**
     * Tied to the view lifecycle, so the disconnect also happens when the view is torn down while
     * the fragment stays on the back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "arch=========>ZuoFragment onDestroyView")
        //页面销毁退出时，断开连接
        viewModel.disconnectDevice()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "arch=========>ZuoFragment onPause")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "arch=========>ZuoFragment onResume")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "arch=========>ZuoFragment onStop")
    }

    private var connectDialog: AlertDialog? = null
    /**
     * Built once, on the first emission where Bluetooth is off, and reused after that. Each later
     * off emission shows the same non-cancelable dialog, and an on emission dismisses it but
     * leaves it stored for reuse.
     */
    private var enableDialog: AlertDialog? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "arch=========>ZuoFragment onViewCreated")

        // 蓝牙是否打开
        viewModel.bleEnableOk.observe(viewLifecycleOwner, Observer { isEnableOk ->
            // 蓝牙未打开显示提示框
            if (!isEnableOk) {
                if (enableDialog == null) {
                    val enableBuilder = AlertDialogBuilder(requireContext())
                        .setTitle(R.string.dialog_title_ble_open)
                        .setMessage(R.string.dialog_message_ble_open_hit)
                        .setPositiveButton(R.string.btn_confirm) { dialog, which ->
                            viewModel.enableBle()
                        }
                        .setCancelable(false)
                    enableDialog = enableBuilder.create()
                }
                enableDialog?.show()
            } else {
                enableDialog?.dismiss()
            }
        })

        // 是否连接上腰箍设备
        viewModel.bleConnectedState.observe(viewLifecycleOwner, Observer { connected ->
            // 腰箍连接上了，延时获取连接状态
            if (connected == true) {
                // connected is a nullable Boolean: only true reaches this branch, and null or
                // false goes to the else branch. The state query is deferred by 2 000 ms.
                toolbar.postDelayed({
                    viewModel.getZuoConnectState()
                }, 2000)
                // The title reads as bleMac followed by the connected label; the else branch uses
                // the search label instead.
                toolbar.title =
                    "${viewModel.bleMac} ${getString(R.string.setting_vehicle_zuo_connected)}"
            } else {
                // 腰箍没有连接上
                connectDialog?.dismiss()
                connectDialog = null
                toolbar.title =
                    "${viewModel.bleMac} ${getString(R.string.setting_vehicle_zuo_search_device)}"
            }
        })

        //监听腰箍是否连接到了仪表
        viewModel.zuoConnectKeyState.observe(viewLifecycleOwner, Observer { connectKeyState ->
            searchPreference?.setStatusText1(connectKeyState)
        })

        // 监听搜索设备回调
        var preferenceCategory: UIPreferenceCategory? = null
        // The category is made once; each emission replaces its rows with the current search's list.
        viewModel.searchDeviceList.observe(viewLifecycleOwner, Observer { searchList ->
            if (preferenceCategory == null) {
                // Created on the first result list and added under KEY_PRE_CATE; the lambda
                // captures the local variable, so later emissions find the category and do not add
                // it again.
                preferenceCategory = UIPreferenceCategory(requireContext(), null)
                preferenceCategory?.key = "KEY_PRE_CATE"
                preferenceScreen.addPreference(preferenceCategory!!)
            }
            // Clearing first means a list of 3 followed by a list of 2 leaves exactly 2 rows, not
            // 5.
            preferenceCategory?.removeAll()
            for ((index, device) in searchList.withIndex()) {
                preferenceCategory?.run {
                    val preference = UIPreference(requireContext())
                    preference.setTitle(device)
                    preference.setOnPreferenceClickListener {
                        // Each row captures its own position in that emission's list, so tapping
                        // the second row of ["A", "B"] sends 1.
                        viewModel.toConnectDevIndex(index)

                        // Queries the state 1 000 ms after a device is chosen, half the delay used
                        // when a connected emission arrives.
                        toolbar.postDelayed({ viewModel.getZuoConnectState() }, 1000)
                        true
                    }  // 这里是点击事件回调
                    addPreference(preference)
                }
            }
        })
    }

    companion object {
        /**
         * Tag used by every lifecycle log line in this fragment.
         */
        private const val TAG = "ZuoFragment"
    }
}
