package sharesdk

import android.net.Uri

/** A place a ride picture can go: its button's icon and name, and the app package that receives it. */
data class ShareMedia(val platformIcon: Int, val platformName: String, val platformPkgName: String)

/**
 * One share to shareMedia: its media type and the URIs it sends.
 */
class ShareContent(val shareMedia: ShareMedia) {
    var mediaType = ""
    val mediaUriList = mutableListOf<Uri>()
}
