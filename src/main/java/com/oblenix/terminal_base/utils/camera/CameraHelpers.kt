package com.oblenix.terminal_base.utils.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Handler
import android.view.TextureView
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Camera (android.hardware.Camera) previewing on a TextureView. Every preview frame is kept as the
 * latest one; isCanTakePic turns true with the first frame. savepic writes the latest frame as a
 * JPEG and posts the photo (Bitmap) to the handler as message 0.
 *
 * init() and start() may run off the main thread; the TextureView's surface callbacks come on the
 * main thread, so the camera state is guarded by this object's lock.
 */
class CameraHelpers private constructor(builder: Builder) : TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    private val previewViewSize: Point? = builder.previewViewSize
    private val rotation: Int = builder.rotation
    private val cameraId: Int = builder.specificCameraId
    private val isMirror: Boolean = builder.isMirror
    private val previewView: TextureView? = builder.previewView
    private val handler: Handler? = builder.handler

    private var camera: Camera? = null
    private var previewWidth = 0
    private var previewHeight = 0
    private var previewFormat = ImageFormat.NV21
    private var wantPreview = false
    private var previewing = false

    @Volatile
    private var lastFrame: ByteArray? = null

    /** true once the camera has delivered a preview frame */
    @Volatile
    var isCanTakePic = false
        private set

    class Builder {
        internal var previewViewSize: Point? = null
        internal var rotation = 0
        internal var specificCameraId = 0
        internal var isMirror = false
        internal var previewView: TextureView? = null
        internal var handler: Handler? = null

        fun previewViewSize(size: Point): Builder { previewViewSize = size; return this }
        fun rotation(rotation: Int): Builder { this.rotation = rotation; return this }
        fun specificCameraId(id: Int): Builder { specificCameraId = id; return this }
        fun isMirror(mirror: Boolean): Builder { isMirror = mirror; return this }
        fun previewOn(view: TextureView): Builder { previewView = view; return this }
        fun handler(handler: Handler): Builder { this.handler = handler; return this }
        fun build(): CameraHelpers = CameraHelpers(this)
    }

    /** Opens the camera and sets its preview size and orientation. */
    @Synchronized
    fun init() {
        previewView?.surfaceTextureListener = this
        if (camera != null) return
        try {
            val c = Camera.open(cameraId)
            if (c == null) {
                Timber.e("摄像头打开失败 id=$cameraId")
                return
            }
            val params = c.parameters
            val best = bestPreviewSize(params)
            if (best != null) {
                params.setPreviewSize(best.width, best.height)
                c.parameters = params
            }
            val used = c.parameters
            previewWidth = used.previewSize.width
            previewHeight = used.previewSize.height
            previewFormat = used.previewFormat
            c.setDisplayOrientation(rotation)
            camera = c
            Timber.e("摄像头打开 id=$cameraId 预览 ${previewWidth}x$previewHeight")
        } catch (e: Exception) {
            Timber.e(e, "摄像头打开失败 id=$cameraId")
        }
    }

    /** Starts the preview, at once if the TextureView's surface is there, else when it comes. */
    @Synchronized
    fun start() {
        wantPreview = true
        val view = previewView ?: return
        if (view.isAvailable) {
            view.surfaceTexture?.let { startPreview(it) }
            view.post { applyMirror(view.width, view.height) }
        }
    }

    @Synchronized
    fun release() {
        wantPreview = false
        isCanTakePic = false
        lastFrame = null
        val c = camera ?: return
        camera = null
        previewing = false
        try {
            c.setPreviewCallback(null)
            c.stopPreview()
            c.release()
        } catch (e: Exception) {
            Timber.e(e, "摄像头释放失败")
        }
    }

    /**
     * Writes the latest preview frame as a JPEG at [path] (its folders are made) and posts the
     * photo to the handler as message 0. Nothing happens while no frame has come.
     */
    fun savepic(path: String, isTest: Boolean) {
        val frame = lastFrame
        val w: Int
        val h: Int
        val format: Int
        synchronized(this) { w = previewWidth; h = previewHeight; format = previewFormat }
        if (frame == null || w <= 0 || h <= 0) {
            Timber.e("抓拍--没有预览帧 path=$path")
            return
        }
        try {
            val out = ByteArrayOutputStream()
            val encoded = YuvImage(frame, if (format == ImageFormat.YUY2) ImageFormat.YUY2 else ImageFormat.NV21, w, h, null)
                .compressToJpeg(Rect(0, 0, w, h), 90, out) && out.size() > 0
            // without a YuvImage encoder (Robolectric has none) the NV21 frame is turned into a Bitmap here
            var photo: Bitmap? = if (encoded) BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
                else if (format == ImageFormat.NV21) nv21ToBitmap(frame, w, h) else null
            // the saved photo is turned like the preview (setDisplayOrientation)
            if (photo != null && (rotation % 360 != 0 || !encoded)) {
                if (rotation % 360 != 0) {
                    val m = Matrix()
                    m.postRotate(rotation.toFloat())
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.width, photo.height, m, true)
                }
                out.reset()
                photo!!.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            if (out.size() == 0) {
                Timber.e("抓拍--编码失败 path=$path")
                return
            }
            val jpeg = out.toByteArray()
            val file = File(path)
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { it.write(jpeg) }
            Timber.e("抓拍--保存 path=$path isTest=$isTest ${jpeg.size} bytes")
            handler?.obtainMessage(0, photo)?.sendToTarget()
        } catch (e: Exception) {
            Timber.e(e, "抓拍--保存失败 path=$path")
        }
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data == null) return
        lastFrame = data
        isCanTakePic = true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        applyMirror(width, height)
        synchronized(this) {
            if (wantPreview) startPreview(surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        applyMirror(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        synchronized(this) {
            previewing = false
            try {
                camera?.setPreviewCallback(null)
                camera?.stopPreview()
            } catch (e: Exception) {
                Timber.e(e, "摄像头停止预览失败")
            }
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    // caller holds the lock
    private fun startPreview(surface: SurfaceTexture) {
        val c = camera ?: return
        if (previewing) return
        try {
            c.setPreviewTexture(surface)
            c.setPreviewCallback(this)
            c.startPreview()
            previewing = true
        } catch (e: Exception) {
            Timber.e(e, "摄像头预览失败")
        }
    }

    private fun applyMirror(width: Int, height: Int) {
        if (!isMirror) return
        val m = Matrix()
        m.setScale(-1f, 1f, width / 2f, height / 2f)
        previewView?.setTransform(m)
    }

    private fun nv21ToBitmap(nv21: ByteArray, w: Int, h: Int): Bitmap? {
        if (nv21.size < w * h * 3 / 2) return null
        val argb = IntArray(w * h)
        for (j in 0 until h) {
            val uv = w * h + (j shr 1) * w
            for (i in 0 until w) {
                val y = (nv21[j * w + i].toInt() and 0xff) - 16
                val v = (nv21[uv + (i and 1.inv())].toInt() and 0xff) - 128
                val u = (nv21[uv + (i and 1.inv()) + 1].toInt() and 0xff) - 128
                val y1 = 1.164f * (if (y < 0) 0 else y)
                val r = (y1 + 1.596f * v).toInt().coerceIn(0, 255)
                val g = (y1 - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
                val b = (y1 + 2.018f * u).toInt().coerceIn(0, 255)
                argb[j * w + i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }

    /** the supported preview size nearest to the preview view's size, or null to keep the default */
    private fun bestPreviewSize(params: Camera.Parameters): Camera.Size? {
        val want = previewViewSize ?: return null
        if (want.x <= 0 || want.y <= 0) return null
        val sizes = params.supportedPreviewSizes ?: return null
        // the view may be turned against the sensor (rotation 90/270)
        val (ww, wh) = if (rotation % 180 == 90) want.y to want.x else want.x to want.y
        return sizes.minByOrNull { Math.abs(it.width - ww) + Math.abs(it.height - wh) }
    }
}
