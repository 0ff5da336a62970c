package utils

import android.app.Activity
import android.content.Intent
import com.zalleno.app.R
import sharesdk.ShareContent
import sharesdk.ShareMedia

/** The ride picture's share platforms: saving it, the app's own route publishing, and other apps. */
object CyclingLog {
    val download = ShareMedia(android.R.drawable.ic_menu_save, "Download", "")
    val zalleno = ShareMedia(R.drawable.ic_app_logo, "Zalleno", "com.zalleno.app")
    val allMediaPlatform = listOf(
        ShareMedia(android.R.drawable.ic_menu_share, "WeChat", "com.tencent.mm"),
        ShareMedia(android.R.drawable.ic_menu_send, "Facebook", "com.facebook.katana")
    )

    /**
     * startActivity throws ActivityNotFoundException when no activity in that package takes the
     * intent.
     */
    fun share(activity: Activity, content: ShareContent) = activity.startActivity(
        Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(content.shareMedia.platformPkgName)
            .setType(if (content.mediaType == "picture") "image/jpeg" else "*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(content.mediaUriList))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
