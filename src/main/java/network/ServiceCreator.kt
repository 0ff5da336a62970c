/*
 * Builds Retrofit services on a base URL that is read on each call, so a saved KEY_BASE_URL
 * preference overrides the resource default from then on.
 */
package network

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.zalleno.app.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit services on the server named by the settings (res/values/settings.xml, or the preference KEY_BASE_URL). */
object ServiceCreator {
    const val KEY_BASE_URL = "server_base_url"

    val baseUrl: String
        get() = SPUtils.getInstance().getString(KEY_BASE_URL, Utils.getApp().getString(R.string.server_base_url))
    val sign: String get() = Utils.getApp().getString(R.string.server_sign)
    val companyId: String get() = Utils.getApp().getString(R.string.server_company_id)

    /**
     * Each call builds a new Retrofit with Gson converting the JSON bodies; Retrofit rejects a
     * base URL that does not end in a slash.
     */
    fun <T> getService(serviceClass: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(serviceClass)
}
