/*
 * Tests file, bitmap and EXIF helpers on a Robolectric JVM with native graphics, using small JPEGs
 * whose sizes and pixel halves reveal how they were turned. One test follows a file through
 * creation, upright loading, scaling, saving, Base64 encoding, card cropping and deletion. Others
 * check that the bundle file is reused rather than recreated and that the circle view's digit is
 * drawn vertically centred. The rest check that ExifUtil handles all eight orientation tags and
 * recycles its input. They also check that NewExifUtils handles four tags and falls back to a
 * model-based rotation when the tag is undefined.
 */
package com.solteria.okaycam.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.solteria.okaycam.host
import com.solteria.okaycam.writeJpeg
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageHelpersTest {

    /**
     * Writes the given EXIF orientation into the file in place and returns the same file, so it
     * can follow a call that writes the file.
     */
    private fun File.oriented(tag: Int) =
        apply { ExifInterface(path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$tag"); saveAttributes() } }

    /** A 40x20 JPEG, red on its left half and blue on its right, with the given EXIF orientation. */
    private fun writeHalves(file: File, orientation: Int): File {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        // Only columns 0 to 19 turn red, so the left half is red and the right half blue. The
        // corner colours then show any flip or rotation.
        for (x in 0 until 20) for (y in 0 until 20) bitmap.setPixel(x, y, Color.RED)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.oriented(orientation)
    }

    /**
     * The 128 threshold allows for JPEG colour noise, since pure red reads far above it and pure
     * blue near zero.
     */
    private fun Bitmap.redAt(x: Int, y: Int) = Color.red(getPixel(x, y)) > 128
    private fun Bitmap.size() = width to height

    @Test
    fun helpersLoadScaleSaveEncodeCropAndDeleteFiles() {
        val host = host()
        val shot = FileUtils.generateFile(host)
        // generateFile creates the file at once in the ".private" app directory, with an IMG_
        // prefix.
        assertTrue(shot.exists() && shot.parentFile == host.getDir(".private", 0) && shot.name.startsWith("IMG_"))
        writeJpeg(shot, 40, 20).oriented(ExifInterface.ORIENTATION_ROTATE_90)

        // The 40x20 image tagged ROTATE_90 loads as 20x40, so convertToBitmap applies the EXIF
        // rotation.
        val upright = BitmapUtils.convertToBitmap(shot.path)
        assertEquals(20 to 40, upright.size())

        // Scaling the 20x40 bitmap with 10 gives 10x20 once saved, which keeps its 1:2 shape.
        val scaled = BitmapUtils.scaleBitmap(upright, 10)
        val out = FileUtils.generateFile(host, "docs", isPrivate = false)
        assertEquals(File(host.filesDir, "docs"), out.parentFile)
        BitmapUtils.saveBitmap(scaled, out.path, 0.9f)
        assertEquals(10 to 20, BitmapUtils.getDimension(out.path))
        // The Base64 text, decoded with NO_WRAP, must equal the saved file byte for byte.
        assertArrayEquals(out.readBytes(), Base64.decode(BitmapUtils.convertToBase64(out.path), Base64.NO_WRAP))

        // The widest card-shaped box, zoomed in by 10%: the card's shape holds on either side.
        assertEquals(363 to 229, ImageCropHelper.cropCard(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)).size())
        // Here the height limits the box: 300 tall allows about 476 wide at the card ratio of
        // about 1.586, and dividing both by 1.1 gives 432x272. In the 400x300 case the width
        // limits it to 400 by about 252, giving 363x229.
        assertEquals(432 to 272, ImageCropHelper.cropCard(Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888)).size())

        assertTrue(FileUtils.deleteFile(shot.path))
        assertFalse(shot.exists())
        // deleteFolder with a name removes that subfolder of filesDir along with the file in it.
        assertTrue(FileUtils.deleteFolder(host, "docs"))
        assertFalse(out.exists())
    }

    @Test
    fun circleDigitIsDrawnWholeAndCentred() {
        // Measuring with UNSPECIFIED lets the view choose its own size, and layout applies that
        // size so that draw has a real area.
        val circle = CircleBgView(host()).apply {
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            layout(0, 0, measuredWidth, measuredHeight)
        }
        val shot = Bitmap.createBitmap(circle.width, circle.height, Bitmap.Config.ARGB_8888).also { circle.draw(Canvas(it)) }
        // Rows holding any pixel with green above 128 are counted as the digit's rows.
        val digitRows = (0 until shot.height).filter { y -> (0 until shot.width).any { Color.green(shot.getPixel(it, y)) > 128 } }
        // The digit must not touch the top edge, and its gap above must match its gap below to
        // within 2 pixels.
        assertTrue(digitRows.first() > 0)
        assertEquals((shot.height - 1 - digitRows.last()).toDouble(), digitRows.first().toDouble(), 2.0)
    }

    @Test
    fun bundleFileIsReusedAndDeleteFolderWithoutNameClearsFilesDir() {
        val host = host()
        // With selfie = false the file is always encryptedBundle.dat, and a second call returns it
        // with "kept" still inside rather than emptied.
        val bundle = FileUtils.generateFile(host, selfie = false).apply { writeText("kept") }
        assertEquals("encryptedBundle.dat", bundle.name)
        assertEquals("kept", FileUtils.generateFile(host, selfie = false).readText())
        val shot = FileUtils.generateFile(host, isPrivate = false)
        // deleteFolder with no name removes the public shot's folder under filesDir, yet the
        // bundle file survives.
        assertTrue(FileUtils.deleteFolder(host))
        assertFalse(shot.parentFile!!.exists())
        assertTrue(bundle.exists())
    }

    @Test
    fun exifUtilTurnsEachOrientationUpright() {
        val dir = host().cacheDir
        // orientation -> is the top-left red, is the bottom-left red, the output size
        val expected = mapOf(
            1 to Triple(true, true, 40 to 20), 2 to Triple(false, false, 40 to 20),
            3 to Triple(false, false, 40 to 20), 4 to Triple(true, true, 40 to 20),
            5 to Triple(true, false, 20 to 40), 6 to Triple(true, false, 20 to 40),
            7 to Triple(false, true, 20 to 40), 8 to Triple(false, true, 20 to 40),
        )
        // For tag 6, which rotates 90 degrees clockwise, the red left half becomes the top half.
        // Top-left is then red, bottom-left blue, and 40x20 becomes 20x40.
        for ((tag, want) in expected) {
            val file = writeHalves(File(dir, "e$tag.jpg"), tag)
            assertEquals(tag, ExifUtil.getExifOrientation(file.path))
            val input = BitmapFactory.decodeFile(file.path)
            val out = ExifUtil.rotateBitmap(file.path, input)
            assertEquals("tag $tag", want, Triple(out.redAt(2, 2), out.redAt(2, out.height - 3), out.size()))
            // Tag 1 needs no change, so the same bitmap comes back, while every other tag gives a
            // new bitmap and recycles the input.
            if (tag == 1) assertSame(input, out) else assertTrue(input.isRecycled)
        }
        // A file that does not exist gives orientation 1 rather than an exception.
        assertEquals(1, ExifUtil.getExifOrientation(File(dir, "none.jpg").path))
    }

    @Test
    fun newExifUtilsOrientsByTagThenByModelWhenUndefined() {
        val dir = host().cacheDir
        // Only top-left colour and size are checked here. Tags 2 and 3 move the red half to the
        // right, and tag 8 turns it to the bottom.
        val expected = mapOf(2 to (false to (40 to 20)), 3 to (false to (40 to 20)), 6 to (true to (20 to 40)), 8 to (false to (20 to 40)))
        for ((tag, want) in expected) {
            val file = writeHalves(File(dir, "n$tag.jpg"), tag)
            val out = NewExifUtils.modifyOrientation(file.path, BitmapFactory.decodeFile(file.path))
            assertEquals("tag $tag", want, out.redAt(2, 2) to out.size())
        }
        val undefined = writeHalves(File(dir, "u.jpg"), ExifInterface.ORIENTATION_UNDEFINED)
        val input = BitmapFactory.decodeFile(undefined.path)
        // With the tag undefined, the input comes back untouched for the default model and for
        // stk-l21, but model INE-LX1r gets it rotated to 20x40.
        assertSame(input, NewExifUtils.modifyOrientation(undefined.path, input))
        ShadowBuild.setModel("stk-l21")
        assertSame(input, NewExifUtils.modifyOrientation(undefined.path, input))
        ShadowBuild.setModel("INE-LX1r")
        assertEquals(20 to 40, NewExifUtils.modifyOrientation(undefined.path, input).size())
        try {
            // Unlike ExifUtil, NewExifUtils throws FileNotFoundException for a missing file, and
            // error() fails the test if nothing is thrown.
            NewExifUtils.modifyOrientation(File(dir, "none.jpg").path, input)
            error("no exception")
        } catch (e: FileNotFoundException) {
        }
    }
}
