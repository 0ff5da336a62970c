package sharesdk

import android.net.Uri
import androidx.annotation.DrawableRes

/** A place a ride picture can go: its button icon and name, and the app package that receives it. */
data class ShareMedia(@DrawableRes val platformIcon: Int, val platformName: String, val platformPkgName: String)

/** What is shared: the media type and the content uris, to [shareMedia]. */
class ShareContent(val shareMedia: ShareMedia) {
    var mediaType = ""
    val mediaUriList = mutableListOf<Uri>()
}
