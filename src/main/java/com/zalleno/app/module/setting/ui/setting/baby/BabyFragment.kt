/*
 * Shows live readings from a BLE heart-rate and blood-oxygen device chosen by the "imei" argument,
 * using BabyViewModel for connecting, status queries and starting or stopping data upload. Each
 * working-data packet from the ViewModel updates the heart-rate and SpO2 text and adds its 64
 * sample bytes to a shared queue of at most 640 chart entries. appendSamples fills that queue
 * under a lock and hands drawing to the UI thread, where updateChart slides the X-axis window to
 * the newest samples. setupChart must run before any packet arrives, and destroying the view
 * disconnects the device and drops the binding.
 */
package com.zalleno.app.module.setting.ui.setting.baby

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import ble.BleDeviceViewModel
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ThreadUtils
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalleno.app.module.setting.R
import databinding.BabyBinding
import java.util.LinkedList
import toast.ToastHelper
import viewmodel.BabyViewModel

class BabyFragment : BaseFragment() {

    private var _binding: BabyBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that span throws
     * NullPointerException.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: BabyViewModel

    // ============ LineChart 核心数据结构 ============
    private lateinit var lineData: LineData
    /**
     * Assigned in setupChart, which onCreateView calls before any observer can call updateChart.
     */
    private lateinit var dataSet: LineDataSet

    /**
     * 640 entries, so the chart keeps the newest ten 64-sample packets.
     */
    private val maxPoints = 64 * 10          // 总点数：10 包 × 64 个

    // 固定长度的队列：超过 maxPoints 自动丢弃最早的
    private val points = LinkedList<Entry>()

    // 全局 X 轴步进计数（每来一个点 +1，真正的“时间轴”）
    private var sampleCount = 0f




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same instance serves onCreate, the observers and
        // onDestroyView.
        viewModel = ViewModelProvider(this)[BabyViewModel::class.java]
        val imei = requireArguments().getString(
            "imei"
        )
        // Without an "imei" argument the screen closes at once, before any BLE setup (the view
        // callbacks still run and use the ViewModel made above).
        if (imei.isNullOrEmpty()) {
            ToastHelper.showShort(R.string.device_disconnected)
            findNavController().popBackStack()
            return
        }
        viewModel.initBleEnvi(imei)


        // If any BLE permission is missing, a non-cancelable dialog appears; OK starts the system
        // request, and Cancel only closes the dialog.
        if (!PermissionUtils.isGranted(*BleDeviceViewModel.PERMISSION_BLE)) {
            MaterialAlertDialogBuilder(requireContext()).apply {
                setTitle(R.string.title_permission_request)
                setMessage(R.string.ble_permission_request_reason)
                setCancelable(false)
                setPositiveButton(R.string.setting_ok) { _, _ ->
                    requestBlePermissions()
                }
                setNegativeButton(R.string.setting_cancel) { _, _ ->
                }
                create()
                show()
            }
        }
    }

    /**
     * 请求蓝牙权限
     */
    private fun requestBlePermissions() {
        // Both callbacks are empty, so the outcome of the request is not acted on here.
        PermissionUtils.permission(*BleDeviceViewModel.PERMISSION_BLE).callback(object :
            PermissionUtils.FullCallback {
            override fun onGranted(granted: List<String>) {

            }

            override fun onDenied(
                deniedForever: List<String>,
                denied: List<String>
            ) {
            }
        }).request()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(BabyFragment::class.java.simpleName, "arch=========>BabyFragment onCreateView")
        _binding = BabyBinding.inflate(inflater, container, false)
        // Pushes the content below the status bar.
        BarUtils.addMarginTopEqualStatusBarHeight(binding.root)
        binding.includeTitleBar.apply {
            toolbar.title = "心率血氧仪"
            toolbar.navigationIcon =
                ContextCompat.getDrawable(
                    toolbar.context,
                    R.drawable.ic_arrow_back_24
                )
            toolbar.setNavigationOnClickListener {
                findNavController().popBackStack()
            }
        }
        setupChart()

        return binding.root
    }


    override fun onDestroyView() {
        // Runs while the binding is still set; after the last line the chart can no longer be
        // reached.
        binding.lineChart.clear()
        viewModel.disconnectDevice()
        super.onDestroyView()
        Log.d(BabyFragment::class.java.simpleName, "arch=========>BabyFragment onDestroyView")
        _binding = null
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(BabyFragment::class.java.simpleName, "arch=========>BabyFragment onViewCreated")

        viewModel.workingData.observe(viewLifecycleOwner) {

            // The packet must hold at least 68 bytes, since index 67 is read; byte 0 and byte 67
            // are read but not used further.
            val prefix = it[0] //byte 0 : 包头
            val chartData = it.copyOfRange(1, 65)//byte 1-64 : 64 个采样点
            // Masking reads the byte as unsigned, so 0xB4 gives 180 instead of -76.
            val bpm = it[65].toInt() and 0xFF //byte 65 : bpm心率
            val blood = it[66] //byte 66 : 血氧百分比
            val voltage = it[67] //byte 67 : 电压
            binding.heartRateTv.text = "BMP/心率：${bpm}"
            binding.spo2Tv.text = "血氧：$blood %"
            Log.d(
                BabyFragment::class.java.simpleName,
                "workingData =========>BMP/心率：${bpm}  血氧：${blood}"
            )
            appendSamples(chartData)
        }
        viewModel.bleConnectedState.observe(viewLifecycleOwner) {
            binding.connectStateTv.text =
                StringBuilder().append("设备连接状态：")
                    .append(
                        if (it == true) {
                            // Each true emission schedules one more openCMDNotify call, 1000 ms
                            // later, posted on this TextView.
                            binding.connectStateTv.postDelayed({
                                //连接成功后，需要先订阅cmd_input 的通知消息
                                viewModel.openCMDNotify()
                            }, 1000)
                            getString(com.zalleno.app.module.bledisplay.R.string.stat_connected)
                        } else getString(com.zalleno.app.module.bledisplay.R.string.stat_disconnected)
                    ).toString()
        }

        viewModel.deviceWorkingState.observe(viewLifecycleOwner) {
            // Null or any nonzero value counts as working; only 0 means off. Setting isChecked
            // fires the switch listener below, but there the wanted state already matches the
            // device state, so no upload command is sent.
            if ((it == null || it != 0) && !binding.workingDataSwitch.isChecked) {
                binding.workingDataSwitch.isChecked = true
            }
            if ((it != null && it == 0) && binding.workingDataSwitch.isChecked) {
                binding.workingDataSwitch.isChecked = false
            }
            binding.workingStateTv.text = StringBuilder()
                .append("设备工作状态：")
                .append(if (it == null || it != 0) "监测中" else "关闭")
                .toString()
        }

        // 点击连接蓝牙设备
        var lastClickTime = 0L
        // Ignored while connected; otherwise a click within 3000 ms of the last accepted click is
        // dropped. The timestamp is a local captured per view, so it restarts at 0 when the view
        // is recreated.
        binding.actionConnectBtn.setOnClickListener {
            if (viewModel.isConnected()) {
                ToastHelper.showShort("已连接 无需重新连接")
                return@setOnClickListener
            }
            val currentTime = System.currentTimeMillis()
            val timeD = currentTime - lastClickTime
            if (timeD < 3000) {
                return@setOnClickListener
            }
            lastClickTime = currentTime
            viewModel.connectDevice()
        }

        // 查询设备工作状态
        var lastClickWorkingTime = 0L
        // Same 3000 ms throttle as the connect button, with its own timestamp.
        binding.actionGetWorkingStateBtn.setOnClickListener {
            val currentTime = System.currentTimeMillis()
            val timeD = currentTime - lastClickWorkingTime
            if (timeD < 3000) {
                return@setOnClickListener
            }
            lastClickWorkingTime = currentTime
            viewModel.getWorkingState()
        }

        var lastTime = 0L
        // Within 3000 ms of the last accepted change the switch still flips on screen but sends
        // nothing. A command goes out only when the switch disagrees with the last known device
        // state, e.g. checked while the state is 0.
        binding.workingDataSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            LogUtils.d("======  binding.actionGetWorkingStateBtn.setOnClickListener ===")
            val currentTime = System.currentTimeMillis()
            val timeD = currentTime - lastTime
            if (timeD < 3000) {
                return@setOnCheckedChangeListener
            }
            lastTime = currentTime
            val state = viewModel.deviceWorkingState.value
            if (isChecked && (state != null && state == 0)) {
                viewModel.uploadWorkingDataNow(true)
            }

            if (!isChecked && (state == null || state != 0)) {
                viewModel.uploadWorkingDataNow(false)
            }
        }
    }

    /**
     * The left axis is fixed at 0..200, the same range appendSamples clamps each sample to.
     */
    private fun setupChart() {
        with(binding.lineChart) {
            // 开启缩放拖拽
            setTouchEnabled(true)
            setPinchZoom(true)

            description.isEnabled = false
            legend.isEnabled = false

            // X 轴
            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                setDrawGridLines(false)
                granularity = 1f           // 刻度最小间隔为 1 个点
                axisMinimum = 0f
            }

            // 左 Y 轴
            axisLeft.apply {
                axisMinimum = 0f
                axisMaximum = 200f
            }
            axisRight.isEnabled = false

            // 初始数据集
            dataSet = LineDataSet(emptyList(), "Heart Rate")
                .apply {
                    color = Color.RED
                    setDrawCircles(false)
                    lineWidth = 2f
                    setDrawValues(false)
                }

            lineData = LineData(dataSet)
            data = lineData
        }
    }

    // ============ 核心：接收一包数据，追加到曲线 ============
    private fun appendSamples(bytes: ByteArray) {

        // 1. 将本次 64 个采样转成 Entry
        val newEntries = bytes.mapIndexed { idx, b ->
            // column 采用累加的 sampleCount + 当前包内索引，保证绝对递增
            Entry(sampleCount + idx, (b.toInt() and 0xFF).toFloat().coerceIn(0f, 200f))
        }

        // 2. 线程安全，添加进队列并裁剪
        synchronized(points) {
            // The queue is only changed inside this lock, with the trim and the counter update in
            // the same block.
            points.addAll(newEntries)
            // After the eleventh packet the queue holds 704 entries, so the 64 oldest are removed.
            while (points.size > maxPoints) points.removeFirst()
            // Advanced after the entries are built, so X values continue across packets: the first
            // packet gets 0..63, the second 64..127.
            sampleCount += newEntries.size      // 全局计数器递增
        }

        // 3. 切到主线程刷新图表
        ThreadUtils.runOnUiThread {
            // Chart views may only be touched on the main thread, and appendSamples may be called
            // from elsewhere.
            updateChart()
        }
    }

    private fun updateChart() {

        // The dataset is given the queue itself as its values, and the line data then recomputes
        // its bounds.
        dataSet.values = points
        lineData.notifyDataChanged()


        with(binding.lineChart) {
            // The larger of sampleCount and 640, so after 320 samples the axis still ends at 640
            // and the curve fills from the left.
            xAxis.axisMaximum = maxOf(sampleCount, maxPoints.toFloat())  // 最大值 = 当前帧索引上限
            // Shows the last maxPoints units ending at sampleCount. For example, sampleCount 1280
            // gives the window 640..1280. Below 640 the window is 0..640.
            xAxis.axisMinimum = (sampleCount - maxPoints).coerceAtLeast(0f)
            // The chart must be told about the new data and bounds before redrawing, or the old
            // ones stay on screen.
            notifyDataSetChanged()
            invalidate()

            // 自动移动到最新区间
            moveViewToX(sampleCount)
        }
    }

}
