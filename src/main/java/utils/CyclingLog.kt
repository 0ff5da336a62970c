package utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.zalleno.app.R
import sharesdk.ShareContent
import sharesdk.ShareMedia
import toast.ToastHelper

/** The ride picture's share platforms: saving it, the app's own route publishing, and other apps. */
object CyclingLog {
    val download = ShareMedia(android.R.drawable.ic_menu_save, "Download", "")
    val zalleno = ShareMedia(R.drawable.ic_app_logo, "Zalleno", "com.zalleno.app")
    val allMediaPlatform = listOf(
        ShareMedia(android.R.drawable.ic_menu_share, "WeChat", "com.tencent.mm"),
        ShareMedia(android.R.drawable.ic_menu_send, "Facebook", "com.facebook.katana")
    )

    /** Sends the content's uris to the platform's app; a missing app is told by a toast. */
    fun share(activity: Activity, content: ShareContent) {
        val uris = ArrayList(content.mediaUriList)
        val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
            .setPackage(content.shareMedia.platformPkgName)
            .setType(if (content.mediaType == "picture") "image/jpeg" else "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size == 1) intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastHelper.showShort(activity.getString(R.string.share_app_missing, content.shareMedia.platformName))
        }
    }
}
