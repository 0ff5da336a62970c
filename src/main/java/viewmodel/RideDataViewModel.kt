/*
 * Fetches the signed-in user's ride sum, ranking and list in viewModelScope and posts them to
 * rideData, which getRideData exposes read-only. With no signed-in user listRideData does nothing.
 * Thrown errors, unsuccessful replies and null data are dropped, so the last posted value stays.
 */
package viewmodel

import account.UserHelper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalleno.app.module.tab.data.AccountApi
import kotlinx.coroutines.launch
import model.RideData
import network.ServiceCreator

/** Loads the signed-in rider's ride logs (sum, ranking and list) for the ride list. */
class RideDataViewModel : ViewModel() {
    private val rideData = MutableLiveData<RideData>()

    fun getRideData(): LiveData<RideData> = rideData

    fun listRideData(group: String, type: String) {
        val user = UserHelper.user ?: return
        viewModelScope.launch {
            runCatching {
                AccountApi.service.listRideData(group, type, user.imei.orEmpty(), user.userId, ServiceCreator.sign, ServiceCreator.companyId)
            }.getOrNull()?.takeIf { it.isSuccess() }?.data?.let { rideData.value = it }
        }
    }
}
