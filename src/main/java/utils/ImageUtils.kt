package utils

import android.graphics.Bitmap
import java.io.File

/**
 * save returns whether the utilcode save succeeded; the bitmap is always compressed as JPEG.
 */
object ImageUtils {
    /** Writes [bitmap] to [file] as a jpg. */
    fun save(bitmap: Bitmap, file: File): Boolean =
        com.blankj.utilcode.util.ImageUtils.save(bitmap, file, Bitmap.CompressFormat.JPEG)
}
