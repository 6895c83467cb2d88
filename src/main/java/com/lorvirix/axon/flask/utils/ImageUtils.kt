package com.lorvirix.axon.flask.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException

class ImageUtils {

    @JvmField
    val TAG = ImageUtils::class.java.name

    /**
     * Reduce size of photo
     */
    fun makeThumbnail(imageFile: File, maxWidth: Int, maxHeight: Int): Bitmap {
        val originalBitmap = obtainBitmapFromFile(imageFile)
        val bitmapWithFixedRotation = fixingRotationOfBitmap(originalBitmap, imageFile)
        return scaleBitmap(bitmapWithFixedRotation, maxWidth, maxHeight)

    }

    /**
     * Get bitmap from file path
     */
    fun obtainBitmapFromFile(imageFile: File): Bitmap =
        BitmapFactory.decodeFile(imageFile.path)

    /**
     * Reduce size of photo taken from the camera
     */
    fun scaleBitmap(sourceBitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val width = sourceBitmap.width
        val height = sourceBitmap.height
        // For example, 4000x3000 with a 1000x1000 limit halves once (2000 and 1500 both fit) and
        // stops at 1000x750, giving 2000x1500. The output never goes below the limits and is never
        // enlarged. The limits must be positive for the loop to end.
        var inSampleSize = 1
        while (width / inSampleSize / 2 >= maxWidth
            && height / inSampleSize / 2 >= maxHeight
        ) { inSampleSize *= 2 }
        return Bitmap.createScaledBitmap(sourceBitmap, width / inSampleSize, height / inSampleSize, true)
    }

    /**
     * Fixing rotation if rotated image
     * @param imageBitmap - bitmap of the original image
     * @param imageFile - file of the original image to obtain angle
     */
    fun fixingRotationOfBitmap(imageBitmap: Bitmap, imageFile: File): Bitmap {
        try {
            val rotationAngle = getImageRotationAngle(imageFile)
            val rotatedBitmap: Bitmap
            val angle: Float

            // Only the three pure rotations are handled; flipped, transposed or undefined
            // orientations return the bitmap unchanged.
            when (rotationAngle) {
                ExifInterface.ORIENTATION_ROTATE_90 -> angle = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> angle = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> angle = 270f
                else -> return imageBitmap
            }
            rotatedBitmap = rotateBitmapWithAngle(imageBitmap, angle)
            return rotatedBitmap

        } catch (e: IOException) {
            Log.e(TAG, "Exception: ${e.message}")

        }
        return imageBitmap
    }

    /**
     * Get rotation angle of the photo
     * @param imageFile - file of the original image
     * @return rotation angle
     */
    private fun getImageRotationAngle(imageFile: File): Int {
        val exifInterface = ExifInterface(imageFile.path)
        return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
    }

    /**
     * Recreate bitmap for rotation
     * @param imageBitmap - bitmap to be rotated
     * @param angle - rotation angle of the photo
     * @return rotated bitmap
     */
    fun rotateBitmapWithAngle(imageBitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // For 90 and 270 degrees the result has its width and height swapped; true enables
        // filtering while transforming.
        return Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.width, imageBitmap.height, matrix, true)
    }
}
