/*
 * Builds a shareable picture of one ride and sends it to a chosen target. The ride is requested by
 * its "id" argument through RideDetailViewModel, and once the map is ready its detail fills the
 * route, the stats and the altitude/speed chart. Each share button takes a map snapshot, draws the
 * scroll view's whole content into a bitmap, and writes it as a JPEG to both the app DCIM folder
 * and the public Pictures folder. It then hands a FileProvider URI to the chosen target. The map
 * object, shareUri and latLngList are set in one callback and read in another, so sharing only
 * does anything after onMapReady has stored the map.
 */
package com.zalleno.app.module.tab.ui.ride.details.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import coil.load
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.PathUtils
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.MapView
import com.huawei.hms.maps.MapsInitializer
import com.huawei.hms.maps.OnMapReadyCallback
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.PolylineOptions
import com.huawei.location.lite.common.util.coordinateconverter.CoordinateUtil
import com.zalleno.app.R
import base.BaseFragment
import ride.RideDetailViewModel
import time.second2HMS
import account.UserHelper
import utils.CyclingLog
import utils.ImageUtils
import databinding.FragmentDetailShareBinding
import shareview.SharePlatformView
import sharesdk.ShareContent
import sharesdk.ShareMedia
import theme.getAttrColor
import model.RideDetail
import toast.ToastHelper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreateView delivers the map to
 * onMapReady, where the ride observer is attached.
 */
class DetailShareFragment : BaseFragment(), OnMapReadyCallback {

    private lateinit var viewModel: RideDetailViewModel
    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentDetailShareBinding? = null
    private var mapView: MapView? = null
    private var huaweiMap: HuaweiMap? = null
    private var rideId: String? = null

    /**
     * Content URI of the most recent snapshot file, set inside the snapshot callback before
     * onSaved runs; it stays null until the first snapshot and is overwritten by every later one.
     */
    private var shareUri : Uri? = null

    private fun takeSnapshot(scrollView: ScrollView, onSaved: (Boolean) -> Unit) {

        val targetDir = PathUtils.getExternalAppDcimPath()


        // 创建目标文件夹（如果不存在）
        val targetFolder = File(targetDir)
        if (!targetFolder.exists()) {
            targetFolder.mkdirs()
        }

        // The image view that will hold the map snapshot is shown only while the picture is drawn,
        // and hidden again after the canvas is filled, so the live map shows again afterwards.
        binding.mapViewImv.visibility = View.VISIBLE
        // Snapshot is asynchronous: drawing, saving and onSaved all run inside this callback, and
        // while huaweiMap is null none of them run.
        huaweiMap?.snapshot { bitmap ->

            // 复制为 ARGB_8888 位图
            val mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
            binding.mapViewImv.setImageBitmap(mutableBitmap)

            // 获取 ScrollView 的第一个子 View（内容布局）
            val contentView = scrollView.getChildAt(0)
            // The avatar, logo and word images are replaced with ARGB_8888 copies of their current
            // drawables, so the software canvas below draws plain bitmaps rather than whatever the
            // image loaders set.
            val userIconBitmap = binding.userIconImv.drawable.toBitmap().copy(Bitmap.Config.ARGB_8888, false)
            binding.userIconImv.setImageBitmap(userIconBitmap)

            val appLogoBitmap = binding.appLogoImv.drawable.toBitmap().copy(Bitmap.Config.ARGB_8888, false)
            binding.appLogoImv.setImageBitmap(appLogoBitmap)
            val bossWordBitmap = binding.bossWordImv.drawable.toBitmap().copy(Bitmap.Config.ARGB_8888, false)
            binding.bossWordImv.setImageBitmap(bossWordBitmap)

            // 创建 Bitmap
            val width = contentView.width
            val height = contentView.height
            val bitmap = createBitmap(width, height)
            val canvas = Canvas(bitmap)
            // The theme background is painted first so areas the views leave transparent get that
            // colour in the JPEG, which has no alpha channel.
            canvas.drawColor(scrollView.context.getAttrColor(com.google.android.material.R.attr.backgroundColor))

            // 渲染 ScrollView 内容到 Bitmap
            scrollView.draw(canvas)

            // Names come out as "<rideId>_yyyyMMdd_HHmmss.jpg" with second resolution, so two
            // shares within the same second produce the same name; a null rideId is written as
            // "null".
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            val currentTime = sdf.format(Date())
            // 构建完整文件名
            val fullFileName = "${rideId}_$currentTime" + ".jpg"
            val targetFile = File(targetFolder, fullFileName)


            // The authority must match the app's declared FileProvider, and the DCIM folder must
            // fall under its paths, or getUriForFile throws IllegalArgumentException. The URI only
            // names the path, so building it before the file is written is fine.
            shareUri = FileProvider.getUriForFile(requireContext(), "com.zalleno.app.fileProvide", targetFile)


            binding.mapViewImv.visibility = View.GONE
            // 保存 Bitmap 到 jpg 文件
            ImageUtils.save(bitmap, targetFile)

            // The Pictures copy's result decides the download toast in onShareClicked.
            val isSaved = saveBitmapToGallery(scrollView.context, bitmap, fullFileName)

            if (isSaved) {
                Log.d("RideDetailFragment", "图片已保存到相册")
            } else {
                Log.d("RideDetailFragment", "保存失败")
            }
            onSaved(isSaved)
        }
    }

    private val binding: FragmentDetailShareBinding
        get() = _binding!!

    /**
     * Writes the bitmap as a JPEG at quality 95 into the public Pictures folder and asks the media
     * scanner to index it. Any exception, such as a missing write permission, is printed and
     * reported as false.
     */
    private fun saveBitmapToGallery(context: Context, bitmap: Bitmap, filename: String): Boolean {
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val file = File(directory, filename)
        return try {
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                fos.flush()
                // The scan runs asynchronously with no callback, so true means the file was
                // written, not that the gallery has indexed it yet.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.absolutePath),
                    arrayOf("image/jpeg"),
                    null
                )
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onAttach context")
    }
    /**
     * The builder is recreated on each ride emission; latLngList is reused and cleared each time,
     * so the route never mixes two emissions.
     */
    private var boundsBuilder : LatLngBounds.Builder? = null
    private val latLngList = mutableListOf<LatLng>()
    /**
     * The detail request runs once per fragment instance, not per view. requireArguments throws if
     * no bundle was set; a bundle without "id" pops back, but the map initialisation below still
     * runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onCreate")
        viewModel = ViewModelProvider(this)[RideDetailViewModel::class.java]
        rideId = requireArguments().getString("id")
        if (rideId == null) {
            findNavController().popBackStack()
        }
        rideId?.let { viewModel.requestRideDetail(it) }
        // Runs before onCreateView inflates the MapView.
        MapsInitializer.initialize(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // "MapViewBundleKey" must match the key onSaveInstanceState writes, or the map's saved
        // state is lost on recreation.
        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey")
        }

        _binding = FragmentDetailShareBinding.inflate(inflater, container, false)

        BarUtils.addMarginTopEqualStatusBarHeight(binding.container)
        binding.appbarLayout.toolbar.let { toolbar ->

            toolbar.title = "生成骑行图片"
            val navIcon: Drawable? = ContextCompat.getDrawable(
                toolbar.context,
                R.drawable.ic_back_arrow,
            )

            toolbar.navigationIcon = navIcon
            toolbar.setNavigationOnClickListener {
                onBackClicked(it)
            }
        }
        mapView = binding.mapView
        // MapView needs its lifecycle forwarded by hand: onCreate here, and onResume, onPause,
        // onSaveInstanceState in the matching callbacks below, and onDestroy in onDestroyView.
        mapView?.onCreate(mapViewBundle)
        mapView?.getMapAsync(this)
        // Only styles the chart; data arrives later through showChartData from the ride observer.
        setupChart()
        binding.appVersionTv.text = "v" + AppUtils.getAppVersionName()
        // One SharePlatformView is added per entry of supportSharePlatform, in list order, each
        // with a listener bound to its own ShareMedia.
        binding.horizontalContainer.apply {
            for (shareMedia in viewModel.supportSharePlatform) {
                SharePlatformView(requireContext()).apply {
                    this.setImageResource(shareMedia.platformIcon)
                    this.text = shareMedia.platformName
                    this.setOnClickListener(onShareClicked(shareMedia))
                }.let { this.addView(it) }
            }
        }
        return binding.root
    }

    /**
     * Every click takes a fresh snapshot and writes new files, then acts in the callback. Download
     * only toasts, since the files already exist. The zalleno entry navigates to route_pub with a
     * one-element string array holding the URI. Any other platform gets the URI through
     * CyclingLog.share.
     */
    private fun onShareClicked(shareMedia: ShareMedia) = View.OnClickListener {
        val scrollView = binding.scrollview
        // The picture is shared once the snapshot callback has saved it; download toasts only
        // when the gallery copy was saved.
        takeSnapshot(scrollView) { saved ->
        if (shareMedia == CyclingLog.download) {
            if (saved) ToastHelper.showShort(R.string.download_success)
        } else if (shareMedia == CyclingLog.zalleno) {
            // If shareUri is still null, nothing happens for this target.
            shareUri?.let { uri ->
                findNavController().navigate(
                    R.id.action_to_route_pub,
                    Bundle().apply { putStringArray("data", arrayOf(uri.toString())) }
                )
            }
        } else {
            shareUri?.let { fileShareUri ->
                CyclingLog.allMediaPlatform.forEach {
                    // Other apps cannot read a FileProvider URI without a grant, so read access
                    // goes to every package in allMediaPlatform, not just the chosen one.
                    requireContext().grantUriPermission(
                        it.platformPkgName,
                        fileShareUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                CyclingLog.share(
                    requireActivity(),
                    ShareContent(shareMedia = shareMedia).apply {
                        mediaType = "picture"
                        // Cleared first so the content carries exactly this one image.
                        mediaUriList.clear()
                        mediaUriList.add(fileShareUri)
                    }
                )
            }
        }
        }
    }

    /**
     * Plots altitude against mileage on the left axis and speed against mileage on the right, one
     * entry per GPS point. Null mileage, altitude or speed become 0, and an empty gpsList gives
     * two empty data sets.
     */
    private fun showChartData(rideDetail: RideDetail) {
        val data = rideDetail.gpsList // 你的原始 GPS 点数据
        val xVals = ArrayList<Float>()
        val yVals1 = ArrayList<Float>()
        val yVals2 = ArrayList<Float>()
        var heighLimit = 0.0
        data.forEach {
            xVals.add(it.mileage ?: 0F)
            yVals1.add((it.altitude ?: 0.0).toFloat())
            yVals2.add(it.spd ?: 0F)
            val altitude = it.altitude ?: 0.0
            if (altitude > heighLimit) {
                heighLimit = altitude
            }
        }

        val entries1 = ArrayList<Entry>()
        val entries2 = ArrayList<Entry>()
        // Entries pair by index, so the i-th point's mileage goes with its own altitude and speed.
        xVals.forEachIndexed { i, value ->
            entries1.add(Entry(value, yVals1[i]))  // 海拔
            entries2.add(Entry(value, yVals2[i]))  // 速度
        }

        // Altitude shows only as a filled gray area: the line colour is transparent and the curve
        // is smoothed as a cubic Bezier.
        val altSet = LineDataSet(entries1, "海拔").apply {
            color = Color.TRANSPARENT
            lineWidth = 1f
            axisDependency = YAxis.AxisDependency.LEFT
            setDrawValues(false)
            setDrawFilled(true)
            fillColor = Color.parseColor("#9FAAAAAA")
            fillAlpha = 100
            mode = LineDataSet.Mode.CUBIC_BEZIER
            setDrawHighlightIndicators(false)
            setDrawCircleHole(false)
            setDrawCircles(false)
        }

        // Speed is a thin, straight-segment line in the theme's primary colour, measured on the
        // right axis.
        val spdSet = LineDataSet(entries2, "速度").apply {
            color = requireContext().getAttrColor(com.huawei.location.core.R.attr.colorPrimary)
            lineWidth = 1.5f
            axisDependency = YAxis.AxisDependency.RIGHT
            setDrawValues(false)
            mode = LineDataSet.Mode.LINEAR
            setDrawHighlightIndicators(false)
            setDrawCircleHole(false)
            setDrawCircles(false)
        }

        val lineData = LineData(altSet, spdSet)
        lineData.setValueTextSize(12f)

        binding.lineChart.data = lineData
        binding.lineChart.invalidate()
    }

    /**
     * The chart is a static part of the picture, so touch and zoom are off. Both Y axes start at 0
     * and are forced to exactly six evenly spaced labels; each axis uses its own formatter.
     */
    private fun setupChart() {
        binding.lineChart.apply {
            setTouchEnabled(false)
            setPinchZoom(false)
            description.isEnabled = false
            legend.isEnabled = false

            // X 轴样式
            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                // Granularity 1 keeps x labels at least one unit apart whatever the zoom.
                setGranularity(1f)
                setLabelCount(5)
                textColor = Color.DKGRAY
                setDrawGridLines(false)
                valueFormatter = AxisXFormatter()
            }

            // 左侧 Y 轴样式（海拔）
            axisLeft.apply {
                setDrawAxisLine(false)
                axisLineWidth = 0f
                setDrawGridLines(true)
                gridColor = Color.LTGRAY
                gridLineWidth = 0.5f
                enableGridDashedLine(10f, 10f, 0f)
                textColor = Color.DKGRAY
                setLabelCount(6, true)
                axisMinimum = 0f
                valueFormatter = AxisLeftFormatter()
            }

            // 右侧 Y 轴样式（速度）
            axisRight.apply {
                setDrawAxisLine(false)
                axisLineWidth = 0f
                setDrawGridLines(true)
                gridColor = Color.LTGRAY
                gridLineWidth = 0.5f
                enableGridDashedLine(10f, 10f, 0f)
                isEnabled = true
                textColor = requireContext().getAttrColor(com.huawei.location.core.R.attr.colorPrimary)
                setLabelCount(6, true)
                axisMinimum = 0f
                valueFormatter = AxisRightFormatter()
            }
        }
    }

    /**
     * scrollIndex 1, 2 and 3 scroll so each section starts 50 px below the viewport top; other
     * values are ignored. Heights are read when the value arrives. For example, with a 600 px map
     * and a 400 px first card, value 2 scrolls to 950.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onViewCreated")
        viewModel.scrollIndex.observe(viewLifecycleOwner){
            when(it){
                1 -> {
                    binding.scrollview.scrollTo(0,binding.mapView.height-50)
                }
                2 -> {
                    binding.scrollview.scrollTo(0,binding.mapView.height+binding.cardRideInfoCard.height-50)
                }
                3 -> {
                    binding.scrollview.scrollTo(0,binding.mapView.height+binding.cardRideInfoCard.height+binding.cardRideInfoCard2.height-50)
                }
            }
        }

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onViewStateRestored")
    }
    /**
     * The MapView is destroyed here rather than in onDestroy, matching the onCreate call in
     * onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onDestroyView")
        // The MapView belongs to this view; a new view makes its own in onCreateView.
        mapView?.onDestroy()
        mapView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onDestroy")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onDetach")
    }

    /**
     * The ride observer is attached here rather than in onViewCreated, so route drawing always has
     * a map. It uses viewLifecycleOwner, which requires the view to still exist when the map
     * arrives.
     */
    override fun onMapReady(huaweiMap: HuaweiMap) {
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onMapReady")
        this.huaweiMap = huaweiMap

        this.huaweiMap?.apply {
            isMyLocationEnabled = false
            this.uiSettings?.isMyLocationButtonEnabled = false
            this.uiSettings?.isZoomControlsEnabled = false
        }
        viewModel.rideDetail.observe(viewLifecycleOwner) {
            showChartData(it)
            // Inside this let, it is the user, not the ride; the display name falls back to
            // nickName when userName is null.
            UserHelper.user?.let {
                binding.userIconImv.load(it.headUrl)
                binding.userNameTv.text = it.userName ?: it.nickName
                binding.userSignalTv.text = it.userSignature
            }
            binding.rideNameTv.text = it.name

           // Gain is last altitude minus first, not the total climb: first 120.5 and last 98.0
           // give -22.5, shown as "-22.50". A null last altitude gives 0 and a null first counts
           // as 0.
           var heighGain : Float = 0f
           var heighLimit : Float = 0f
            // With no GPS points the old map overlays stay, and gain and peak are shown as 0.00.
            if(it.gpsList.isNotEmpty()){
                latLngList.clear()
                this.huaweiMap?.clear()
                boundsBuilder = LatLngBounds.Builder()
                heighGain = it.gpsList.last().altitude?.let { lastAltitude ->
                    (lastAltitude - (it.gpsList.first().altitude ?: 0.0)).toFloat()
                } ?: 0f
                // 每隔 3 个点取一个轨迹点
                for ((index, i) in it.gpsList.withIndex()) {
                    if(index % 3 == 0){
                        // Each sampled point passes through convertCoord before plotting, and the
                        // converted points feed the polyline, the markers and the bounds alike.
                        val wgsCoordinate = CoordinateUtil.convertCoord(i.latitude, i.longitude, 1)
                        val latLng1 = LatLng(wgsCoordinate.latitude, wgsCoordinate.longitude)

                        latLngList.add(latLng1)
                        boundsBuilder?.include(latLng1)
                    }
                    val altitude = i.altitude ?: 0.0
                    if (altitude > heighLimit){
                        heighLimit = altitude.toFloat()
                    }
                }
                // latLngList cannot be empty here, because index 0 is always sampled when gpsList
                // has points.
                this.huaweiMap?.addMarker(MarkerOptions().position(latLngList.first()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bboos_start)))
                this.huaweiMap?.addMarker(MarkerOptions().position(latLngList.last()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bboos_end)))
                this.huaweiMap?.addPolyline(PolylineOptions().addAll(latLngList).color(Color.BLUE).width(2F))
                // Fits the camera to all sampled points with 100 px padding.
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder?.build(), 100)
                this.huaweiMap?.animateCamera(cameraUpdate)
                Log.d("RideDetailFragment", "arch=========>RideDetailFragment rideDetail observe  animateCamera")
            }
            // String fields fall back to "0". The two altitude values use String.format with the
            // default locale, so the decimal separator follows the device.
            binding.apply {
                rideKmValueTv.text = it.vehicleDistance ?: "0"
                rideTimeValueTv.text = second2HMS(it.duration ?: 0L)
                rideAvValueTv.text = it.uniformSpeed ?: "0"
                rideHvValueTv.text = it.extremeSpeed ?: "0"
                rideCalValueTv.text = it.dischargeNum ?: "0"
                rideUpValueTv.text = String.format("%.2f", heighGain)
                rideMaxAltValueTv.text = String.format("%.2f", heighLimit)
            }
        }

    }

    override fun onStart() {
        super.onStart()
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onStop")
    }

    override fun onResume() {
        super.onResume()
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onResume")
        mapView?.onResume()

    }

    override fun onPause() {
        super.onPause()
        Log.d("RideDetailFragment", "arch=========>RideDetailFragment onPause")
        mapView?.onPause()

    }


    /**
     * Reuses any bundle already under the key or creates one, so the MapView writes into the same
     * bundle onCreateView reads back. After onDestroyView mapView is null and nothing is saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        var mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }
        mapView?.onSaveInstanceState(mapViewBundle);
    }

    private fun onBackClicked(view: View) {
        findNavController().popBackStack()
    }

}
