/*
 * Shows a still image next to a version processed by the native dealPicture, with the image coming
 * from either a CameraView capture or the system image picker. A capture reaches onPictureTaken,
 * which decodes the picture bytes, shows them, processes them and shows the result. A pick returns
 * through onActivityResult to loadImage, where Glide fills originalImage and its listener sends
 * the same bitmap to dealPicture. Both paths hide the camera and wire the same click handlers:
 * tapping the original toggles the result view, and tapping the result hides it.
 */
package com.cylerex.translate.test

import gestures.Gesture
import gestures.GestureAction
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import markers.AutoFocusMarker
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.camera.view.PictureResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.ActivityTestBinding
import listeners.CameraListener
import controls.AudioMode
import controls.CameraEngine
import controls.CaptureMode
import controls.Facing
import controls.FlashMode
import controls.GridMode
import controls.PreviewType

class TestActivity: AppCompatActivity() {
    lateinit var binding: ActivityTestBinding

    /**
     * Assigned inside onCreate's configuration block, so it can only be used after onCreate; the
     * companion helpers reach it through the activity instance.
     */
    lateinit var mCamera: CameraView
    // Implemented in the native libraries loaded by the companion object.
    external fun dealPicture(bitmap: Bitmap): Bitmap
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.camera.let {
            it.engine=CameraEngine.CAMERA2
            it.experimental=true
            it.preview=PreviewType.GL_SURFACE
            it.playSounds=false
            it.grid=GridMode.OFF
            it.flash=FlashMode.OFF
            it.audio= AudioMode.OFF
            it.facing=Facing.BACK
            it.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
            it.mapGesture(Gesture.LONG_TAP, GestureAction.NONE)
            it.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
            it.mode= CaptureMode.PICTURE
            it.autoFocusMarker= AutoFocusMarker()
            it.useDeviceOrientation=false
            it.frameProcessingFormat = ImageFormat.YUV_420_888
            mCamera = it
            it.lifecycleOwner=this
        }
        val listener = object : CameraListener(){
            override fun onPictureTaken(result: PictureResult) {
                mCamera.visibility = View.INVISIBLE
                lifecycleScope.launch{
                    val originBitmap = withContext(Dispatchers.IO) {
                        // Decoding the encoded picture bytes runs on IO so the main thread is not
                        // blocked; both views are then set back on the main thread after
                        // withContext returns.
                        BitmapFactory.decodeByteArray(result.data, 0, result.data.size)
                    }
                    // The original is shown before native processing begins, so it appears while
                    // dealPicture is still running.
                    binding.originalImage.setImageBitmap(originBitmap)
                    val bitmap = withContext(Dispatchers.IO){
                        dealPicture(originBitmap)
                    }
                    Log.d("devlog","origin bitmap size:${originBitmap.height} ${originBitmap.width}")
                    Log.d("devlog","deal bitmap size:${bitmap.height} ${bitmap.width}")
                    binding.resultImage.setImageBitmap(bitmap)
                }
                binding.resultImage.visibility = View.VISIBLE
                binding.originalImage.visibility = View.VISIBLE
                binding.originalImage.setOnClickListener {
                    toggleResultView(this@TestActivity, it)
                }
                binding.resultImage.setOnClickListener {
                    hideView(it)
                }
            }
        }
        // Without this registration no capture reaches onPictureTaken, and takePicture would give
        // no visible result.
        mCamera.listeners.add(listener)
        binding.takePictureButton.setOnClickListener {
            takePicture(this, it)
        }
        binding.pickImageButton.setOnClickListener {
            pickImage(this, it)
        }
    }

    internal fun loadImage(uri: Uri) {
        // Unlike the capture path, which only hides the camera, picking an image also closes it.
        mCamera.close()
        mCamera.visibility = View.INVISIBLE
        binding.resultImage.visibility = View.VISIBLE
        binding.originalImage.visibility = View.VISIBLE
        binding.originalImage.setOnClickListener {
            toggleResultView(this, it)
        }
        binding.resultImage.setOnClickListener {
            hideView(it)
        }

        // Both callbacks return false, so Glide still places the loaded bitmap into originalImage
        // itself; onResourceReady only adds the processing of that same bitmap.
        Glide.with(this).asBitmap().load(uri).listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap?>?,
                isFirstResource: Boolean
            )= false

            override fun onResourceReady(
                resource: Bitmap,
                model: Any?,
                target: Target<Bitmap?>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            )= false.also {
                // launchWhenCreated holds the block until the lifecycle is at least CREATED, then
                // runs dealPicture on Default and sets the result on the main thread.
                lifecycleScope.launchWhenCreated {
                    val bitmap = withContext(Dispatchers.Default) {
                        dealPicture(resource)
                    }
                    binding.resultImage.setImageBitmap(bitmap)
                }
            }

        }).into(binding.originalImage)
    }

    companion object{
        /**
         * Runs when the class is initialized, which comes before any instance exists, so both
         * libraries are loaded before dealPicture can be called.
         */
        init {
            System.loadLibrary("imgprocessor")
            System.loadLibrary("opencv_java4")
        }

        fun pickImage(activity: TestActivity, view: View){
            val intent = Intent(Intent.ACTION_PICK).also {
                it.type = "image/*"
            }
            // The request code must match the one checked in onActivityResult, or the picked image
            // is ignored.
            activity.startActivityForResult(intent, CameraFragment.REQUEST_CODE_SELECT_IMAGE)
        }
        /**
         * A resultImage that is VISIBLE becomes INVISIBLE; INVISIBLE or GONE becomes VISIBLE. This
         * lets the original be compared with the processed image.
         */
        fun toggleResultView(activity: TestActivity, view: View) {
            if(activity.binding.resultImage.visibility== View.VISIBLE){
                activity.binding.resultImage.visibility=View.INVISIBLE
            }else{
                activity.binding.resultImage.visibility=View.VISIBLE
            }
        }
        /**
         * Only hides and never shows again; the result comes back through toggleResultView when
         * the original is tapped.
         */
        fun hideView(view: View) {
            if(view.visibility==View.VISIBLE){
                view.visibility = View.INVISIBLE
            }
        }
        fun takePicture(activity: TestActivity, view: View) {
            val options = PictureResult.PictureOptions()

            // Default options are used; the picture arrives later through the onPictureTaken
            // listener registered in onCreate.
            activity.mCamera.cameraController.takePicture(options)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            CameraFragment.REQUEST_CODE_SELECT_IMAGE->{
                // resultCode is not checked; when the picker returns no data, data?.data is null
                // and nothing is loaded.
                data?.data?.let {
                    loadImage(it)
                }
            }
        }
    }

}
