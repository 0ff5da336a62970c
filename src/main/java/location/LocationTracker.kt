/*
 * Holds the fine and coarse location permissions that are requested together; @JvmField exposes
 * the array to Java as a plain field.
 */
package location

import android.Manifest

object LocationTracker {
    @JvmField
    val PERMISSION_LOCATION_GROUP = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
}
