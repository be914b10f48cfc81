// Host side, not the app: stands in for the device's camera. addCamera gives Robolectric's camera
// shadows a back camera; the YUV stream that CameraX's ImageAnalysis reads is fed, every 100 ms, with
// the picture file named by the system property quotevault.camera.picture, scaled to the stream's
// size, as RGBA frames (which need none of CameraX's native conversion). No picture, no frames.
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics as C
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.core.ImageReaderProxys
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.SettableImageProxy
import androidx.camera.core.imagecapture.RgbaImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.TagBundle
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.Timer
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import kotlin.concurrent.fixedRateTimer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(ImageReaderProxys::class)
class ShadowImageReaderProxys {
    companion object {
        // Its sensor lies as the screen does, so frames need no turning.
        fun addCamera(context: Context) {
            val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(camera).run {
                set(C.LENS_FACING, C.LENS_FACING_BACK)
                set(C.SENSOR_ORIENTATION, 0)
                set(C.INFO_SUPPORTED_HARDWARE_LEVEL, C.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(C.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(C.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(C.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1440))
                set(C.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
                set(C.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                    for (size in listOf(Size(1920, 1080), Size(1280, 960), Size(640, 480), Size(176, 144))) {
                        addOutputSize(size)
                        addOutputSize(ImageFormat.YUV_420_888, size)
                    }
                }.build())
            }
            Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        }

        // Other readers (RGBA conversion) stay CameraX's own.
        @JvmStatic @Implementation
        fun createIsolatedReader(width: Int, height: Int, format: Int, maxImages: Int): ImageReaderProxy =
            if (format == ImageFormat.YUV_420_888) PictureReader(width, height, format, maxImages)
            else reflector(Original::class.java).createIsolatedReader(width, height, format, maxImages)
    }

    @ForType(ImageReaderProxys::class)
    private interface Original {
        @Static @Direct fun createIsolatedReader(width: Int, height: Int, format: Int, maxImages: Int): ImageReaderProxy
    }

    /**
     * Unlike CameraX's reader, which gives out what the camera writes to its surface, this one
     * ignores its surface and serves the picture file's pixels as RGBA frames while still
     * reporting the YUV format it was asked for.
     */
    private class PictureReader(val w: Int, val h: Int, val format: Int, val max: Int) : ImageReaderProxy {
        private val surface = Surface(SurfaceTexture(0))
        private var frames: Timer? = null
        private val rgba = System.getProperty("quotevault.camera.picture")?.let {
            val frame = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            frame.createGraphics().drawImage(ImageIO.read(File(it)).getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null)
            ByteBuffer.allocate(w * h * 4).apply { frame.getRGB(0, 0, w, h, null, 0, w).forEach { putInt(Integer.rotateLeft(it, 8)) } }
        }

        // With its own image info: CameraX drops a frame whose tag bundle throws, as RgbaImageProxy's does.
        override fun acquireLatestImage() = rgba?.let {
            val time = System.nanoTime()
            SettableImageProxy(RgbaImageProxy(it.duplicate(), 4, w, h, Rect(0, 0, w, h), 0, Matrix(), time), Size(w, h),
                ImmutableImageInfo.create(TagBundle.emptyBundle(), time, 0, Matrix(), 0))
        }
        override fun acquireNextImage() = acquireLatestImage()
        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
            clearOnImageAvailableListener()
            // A frame is announced every 100 ms whether or not anything was captured, and
            // acquireNextImage gives the same frame as acquireLatestImage.
            if (rgba != null) frames = fixedRateTimer(daemon = true, period = 100) { executor.execute { listener.onImageAvailable(this@PictureReader) } }
        }
        override fun clearOnImageAvailableListener() { frames?.cancel(); frames = null }
        override fun close() { clearOnImageAvailableListener(); surface.release() }
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getImageFormat() = format
        override fun getMaxImages() = max
        override fun getSurface() = surface
    }
}
