/*
 * Checks that uploading a picked image stores a smaller JPEG and answers with a URL to it. The
 * test writes a 64×64 PNG into a temporary folder and passes it to uploadImage with a 16×16
 * target. It then lets the main looper run so the upload's task can finish, and reads the file
 * behind the returned file URL.
 */
package com.valvarix.android.model.firestore

import com.esafirm.imagepicker.model.Image
import com.valvarix.android.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Job C3/E1 upload step: a picked image is decoded, shrunk, stored as JPEG and answered by its download URL. */
@RunWith(RobolectricTestRunner::class)
class FireStoreApiImplementationTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun uploadImageStoresAShrunkJpegAtTheDownloadUrl() {
        val png = folder.newFile("picked.png")
        // Only the image's size matters for the width check below, so a blank RGB image is enough.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png)

        val upload = FireStoreApiImplementation.uploadImage(
            RuntimeEnvironment.getApplication().contentResolver, Image(1, "picked.png", png.path),
            desWidth = 16, desHeight = 16, path = "images/test/")
        // The upload's result is read only after settling, so that the work it posts has run.
        TestSupport.settle()

        val url = upload.result!!
        assertEquals("file", url.scheme)
        val bytes = File(url.path!!).readBytes()
        // FF D8 is the JPEG start-of-image marker; masking with 0xFF turns the signed bytes into
        // values from 0 to 255 before comparing.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        // The image goes in 64 px wide and comes out 16 px wide, so the shrink used desWidth.
        assertEquals(16, ImageIO.read(File(url.path!!)).width)
    }
}
