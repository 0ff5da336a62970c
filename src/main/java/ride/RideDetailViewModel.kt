/*
 * Loads one ride's detail into LiveData that the detail tabs observe, and lists the platforms the
 * ride picture can be shared to.
 */
package ride

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalleno.app.module.tab.data.AccountApi
import kotlinx.coroutines.launch
import model.RideDetail
import network.ServiceCreator
import toast.ToastHelper
import utils.CyclingLog

/** One ride's detail, its share platforms and the picture's scroll section. */
class RideDetailViewModel : ViewModel() {
    val rideDetail = MutableLiveData<RideDetail>()
    val scrollIndex = MutableLiveData<Int>()
    /**
     * The two fixed entries come first, followed by allMediaPlatform in its own order.
     */
    val supportSharePlatform = listOf(CyclingLog.download, CyclingLog.zalleno) + CyclingLog.allMediaPlatform

    /**
     * Runs in viewModelScope, so leaving the screen cancels the request. A thrown error toasts the
     * exception; a non-200 code or missing data toasts msg, and rideDetail keeps its old value.
     */
    fun requestRideDetail(id: String) = viewModelScope.launch {
        runCatching { AccountApi.service.requestRideDetail(id, ServiceCreator.sign, ServiceCreator.companyId) }
            .onSuccess { r -> r.data?.takeIf { r.isSuccess() }?.let { rideDetail.value = it } ?: ToastHelper.showShort(r.msg ?: "") }
            .onFailure { ToastHelper.showShort(it.toString()) }
    }
}
