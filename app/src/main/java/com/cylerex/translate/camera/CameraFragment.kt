/*
 * Runs a camera-and-translate screen. A live camera shot, or an image that is picked or shared, is
 * loaded into a bitmap and sent to the activity-scoped OcrTranslateViewModel for recognition and
 * translation, and the rendered result is laid over the image. The integer currentStatus works as
 * the state machine: camera (100) moves to translating (500 for camera, 501 for gallery), then to
 * success (400, 401) or failure (402, 403), and reset returns it to 100. PhotoTranslateState owns
 * the language lists, recognition and the result UI, while the fragment owns camera setup, clicks,
 * Glide loading and the locking and unlocking of controls around a translation. The language pair
 * lives in the view model; setLanguages persists it and readLanguage reloads it on each reset.
 */
package com.cylerex.translate.camera

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.photo.translation.R
import com.cylerex.translate.base.view.PhotoClickImageView
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.camera.view.PictureResult
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastActivity
import kotlin.Result
import controls.AudioMode
import controls.CameraEngine
import controls.CaptureMode
import controls.Facing
import controls.FlashMode
import controls.GridMode
import controls.PreviewType
import databinding.CameraFragmentBinding
import gestures.Gesture
import gestures.GestureAction
import markers.AutoFocusMarker
import source.CameraSource
import source.CaptureListener
import state.CameraState
import util.AnalyticsHelper
import util.ClickGuard
import util.ClipboardHelper
import util.ErrorReporter
import util.LanguageConfig
import util.LanguageItem
import util.SupportedLanguages
import ocr.translate.OcrTranslateViewModel
import ocr.translate.RenderConfig
import java.util.Locale

/**
 * Implements View.OnClickListener for toolbar taps, PhotoClickImageView.OnRecordListener for the
 * gallery button and CaptureListener for camera results, so the camera source and views call back
 * into this fragment directly.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@Keep
class CameraFragment : Fragment(R.layout.fragment_camera), View.OnClickListener,
    PhotoClickImageView.OnRecordListener,CaptureListener{

    /**
     * Status codes for currentStatus. Each translating code is its success code plus 100 (400 +
     * 100 = 500 for camera, 401 + 100 = 501 for gallery), and recognitionSuccess and
     * recognitionFailure map those back to 400/401 or 402/403.
     */
    companion object {
        const val STATE_CAMERA: Int = 100
        const val STATE_SELECT_IMAGE: Int = 300
        const val STATE_RESULT_FROM_CAMERA_SUCCESS: Int = 400
        const val STATE_RESULT_FROM_GALLERY_SUCCESS: Int = 401
        const val STATE_RESULT_FROM_CAMERA_FAIL: Int = 402
        const val STATE_RESULT_FROM_GALLERY_FAIL: Int = 403
        const val STATE_TRANSLATING_CAMERA: Int = STATE_RESULT_FROM_CAMERA_SUCCESS + 100
        const val STATE_TRANSLATING_GALLERY: Int = STATE_RESULT_FROM_GALLERY_SUCCESS + 100

        /**
         * Request codes step by 100 from 1000: image pick is 1000, source language is 1100 and
         * target language is 1200; onActivityResult dispatches on these.
         */
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = REQUEST_CODE_SELECT_IMAGE + 100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE =
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE + 100
        const val EXTRA_DATA = "data"
        const val ACTION_FOR_DICTIONARY_TRANS =
            "com.cylerex.translate.ACTION_FOR_DICTIONARY_TRANS_DETAIL"
    }

    /**
     * Last bitmap Glide delivered for recognition. setLanguages translates it again when the
     * languages change while a result is shown, and does nothing while it is still null.
     */
    internal var mPreviewBitmap: Bitmap? = null

    /**
     * Created in onViewCreated. initPreviewView stores the camera view in its mCamera, and
     * setTorch and takePicture go through it, so both must be assigned before reset or any click
     * runs.
     */
    internal lateinit var mCameraSource: CameraSource
    /**
     * Bound from the fragment's view in onViewCreated; every UI method, including the language
     * label observers, assumes it is set.
     */
    internal lateinit var binding: CameraFragmentBinding

    /**
     * When true, reset finishes the host activity instead of returning to the live camera; it is
     * set through setScreenShotMode.
     */
    internal var screenShotMode = false
    /**
     * Handles only an ACTION_SEND intent with an EXTRA_STREAM Uri, which goes through the gallery
     * path, so the shared image is translated as status 501. Any other action, or a missing Uri,
     * leaves the camera as reset left it.
     */
    private fun handleIntent() {
        val intent = requireActivity().intent
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                val uri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                uri?.let { setImageFromGallery(it) }
            }
        }
    }

    /**
     * LocaleListCompat.indexOf returns -1 when the locale is absent, so this is a plain membership
     * test.
     */
    private fun isLanguageSupported(locale: Locale, supportedLocales: LocaleListCompat) =
        supportedLocales.indexOf(locale) != -1

    /**
     * Scoped to the activity, so the language pair and results are shared through that activity's
     * ViewModel store. Because it calls requireActivity, first access must come after the fragment
     * is attached.
     */
    internal val translateViewModel: OcrTranslateViewModel by lazy {
        ViewModelProvider(requireActivity()).get(OcrTranslateViewModel::class.java)
    }

    /**
     * Declared inner so each state reaches the fragment's binding, view model and status fields
     * directly.
     */
    abstract inner class FragmentStateBase : CameraState

    /**
     * The only CameraState built here. Its mode 0 selects the PT-prefixed analytics events in the
     * fragment's mode switches, where mode 1 would select the LO-prefixed ones.
     */
    inner class PhotoTranslateState : FragmentStateBase() {

        override fun mode(): Int {
            return 0
        }

        /**
         * Returns the screen to the live camera (status 100) and undoes what enterTranslateState
         * and reportEmpty changed. In screenshot mode it finishes the activity instead, but the
         * lines after the if/else still run.
         */
        override fun reset() {
            if (screenShotMode) {
                activity?.finish()
            } else {
                mCompleteResult = null
                currentStatus = CameraFragment.STATE_CAMERA
                binding.btnControl.visibility = View.VISIBLE
                binding.btnControl.setImageResource(R.mipmap.ic_camera)
                binding.btnControl.isClickable = true
                binding.overlay.visibility = View.GONE
                binding.ivPreview.visibility = View.INVISIBLE
                // reportEmpty turned the torch selector into the contrast button with its own
                // listener and drawable. Both are put back here, so the fragment's onClick handles
                // the selector as a torch again.
                binding.torchSelector.setOnClickListener(this@CameraFragment)
                binding.torchSelector.setButtonDrawable(R.drawable.selector_torch)
                hideProgressBar()
                binding.tvSourceLanguage.isClickable = true
                binding.tvTargetLanguage.isClickable = true
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        android.R.color.white
                    )
                )
                binding.ivExchange.alpha = 1f
                binding.ivExchange.isClickable = true
                binding.languageSelector.background?.alpha = 0xff
                binding.languageSelector.isClickable = true
                // Restores the torch setting that onImageSaved recorded before switching the torch
                // off for the shot.
                mCameraSource.setTorch(mPreTorchState)
                // Removes the press-to-compare listener reportEmpty installed on the overlay, so a
                // later press no longer toggles it.
                binding.ivPreview.setOnTouchListener(null)
                binding.overlay.setOnTouchListener(null)
            }
            binding.torchSelector.visibility = View.VISIBLE
            binding.ivSelectImage.visibility = View.VISIBLE
            // Reloads the stored pair into the view model, then enables the swap button only when
            // the pair can be reversed, as judged by judgeExchangeEnable.
            readLanguage()
            binding.ivExchange.isEnabled = judgeExchangeEnable(
                Locale.forLanguageTag(translateViewModel.getSourceData(this).value),
                Locale.forLanguageTag(translateViewModel.getTargetData(this).value),
                supportSourceLanguages(),
                supportTargetLanguages()
            )
        }

        /**
         * With RenderConfig.enabled, the source list also includes LanguageConfig.sourceAlt; the
         * target list never depends on that flag.
         */
        override fun supportSourceLanguages(): LocaleListCompat {
            return if (RenderConfig.enabled) {
                ClipboardHelper.languages(LanguageConfig.source, LanguageConfig.sourceAlt)
            } else {
                ClipboardHelper.languages(LanguageConfig.source)
            }
        }

        override fun supportTargetLanguages(): LocaleListCompat {
            return ClipboardHelper.languages(LanguageConfig.target)
        }

        /**
         * Persists the pair under the same key names readLanguage reads, pushes it into the view
         * model and recomputes the swap button. If a result or failure is on screen and a preview
         * bitmap exists, it also starts a new translation of that same bitmap.
         */
        override fun setLanguages(sourceLocale: LanguageItem, targetLocale: LanguageItem) {
            // Without a context, nothing is saved or changed.
            val context = context ?: return
            ClipboardHelper.save(context, "key_source_lang", sourceLocale.languageTag)
            ClipboardHelper.save(context, "key_target_lang", targetLocale.languageTag)
            translateViewModel.getSourceData(mState).value = sourceLocale.languageTag
            translateViewModel.getTargetData(mState).value = targetLocale.languageTag
            binding.ivExchange.isEnabled = judgeExchangeEnable(
                Locale.forLanguageTag(translateViewModel.getSourceData(this).value),
                Locale.forLanguageTag(translateViewModel.getTargetData(this).value),
                supportSourceLanguages(),
                supportTargetLanguages()
            )
            // Only the four result states (400 to 403) translate again. In the camera or
            // translating states, the new pair is just stored for the next image.
            when (currentStatus) {
                STATE_RESULT_FROM_CAMERA_SUCCESS,
                STATE_RESULT_FROM_GALLERY_SUCCESS,
                STATE_RESULT_FROM_CAMERA_FAIL,
                STATE_RESULT_FROM_GALLERY_FAIL ->
                    mPreviewBitmap?.also {
                        showProgressBar()
                        enterTranslateState()
                        // Success states move to 500 or 501, so recognitionSuccess and
                        // recognitionFailure map the outcome back. The fail states 402 and 403
                        // stay as they are and are mapped by the same methods; for example, 402
                        // becomes 400 on success.
                        if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS)
                            currentStatus = STATE_TRANSLATING_CAMERA
                        else if (currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS)
                            currentStatus = STATE_TRANSLATING_GALLERY
                        // After a success with a stored result, or after any failure, the image is
                        // processed again. A success with no stored result (status now 500 or 501)
                        // is reported as a no-content failure instead.
                        if (mCompleteResult != null || currentStatus == STATE_RESULT_FROM_CAMERA_FAIL || currentStatus == STATE_RESULT_FROM_GALLERY_FAIL) {
                            // A new source language, or a failed result with none, means the image
                            // is translated again from scratch. If only the target changed, the
                            // current tags are read back from the view model, which setLanguages
                            // has just updated above.
                            if (mCompleteResult?.sourceLanguage != sourceLocale.languageTag)
                                // The returned LiveData is observed with viewLifecycleOwner, so
                                // its observer is removed when the fragment's view is destroyed.
                                translateImage(
                                    it,
                                    sourceLocale.languageTag,
                                    targetLocale.languageTag,
                                    0
                                )?.observe(viewLifecycleOwner) { result ->
                                    if (result.isSuccess) {
                                        mCompleteResult = result.getOrNull()
                                        recognitionSuccess(mCompleteResult?.renderResult)
                                    } else {
                                        recognitionFailure(result.exceptionOrNull())
                                    }
                                    reportEmpty(result.isSuccess)
                                }
                            else {
                                // If either tag is null here, no request is started and the
                                // progress bar shown above stays visible.
                                val sourceLanguage = translateViewModel.getSourceData(mState).value
                                val targetLanguage = translateViewModel.getTargetData(mState).value
                                if (sourceLanguage != null && targetLanguage != null) {
                                    // Called directly with dpi 0, the same value the other branch
                                    // passes through translateImage.
                                    translateViewModel.recognizeAndTranslate(
                                        it,
                                        0,
                                        sourceLanguage,
                                        targetLanguage
                                    ).observe(viewLifecycleOwner) { result ->
                                        if (result.isSuccess) {
                                            mCompleteResult = result.getOrNull()
                                            recognitionSuccess(mCompleteResult?.renderResult)
                                        } else {
                                            recognitionFailure(result.exceptionOrNull())
                                        }
                                        reportEmpty(result.isSuccess)
                                    }
                                }
                            }
                        } else {
                            // Reached only from a success state with no stored result.
                            // recognitionFailure maps the 500 or 501 set just above to 402 or 403.
                            recognitionFailure(NoContentException(context.getString(R.string.no_content_identified)))
                            reportEmpty(false)
                        }
                    }
            }
        }

        /**
         * Starts recognition for a freshly loaded image and logs the elapsed milliseconds each
         * time a result arrives. On success it stores the full result and draws its render layer.
         * Either way reportEmpty unlocks the controls, and the contrast button is offered only on
         * success.
         */
        override fun recognize(bitmap: Bitmap, sourceLanguage: String, targetLanguage: String, dpi:Int) {
            val start = System.currentTimeMillis()
            val liveData =
                translateImage(bitmap, sourceLanguage, targetLanguage, dpi)
            liveData?.observe(viewLifecycleOwner) { result ->
                Log.d("OCR", "onPictureTaken: ${System.currentTimeMillis() - start}")
                if (result.isSuccess) {
                    mCompleteResult = result.getOrNull()
                    recognitionSuccess(mCompleteResult?.renderResult)
                } else {
                    recognitionFailure(result.exceptionOrNull())
                }
                reportEmpty(result.isSuccess)
            }
            // The start event carries the pair as source-target, for example "ja-en", and is sent
            // as soon as the request is made, not when it finishes.
            context?.also {
                AnalyticsHelper.report(
                    it, "Trans_start_translate", hashMapOf(
                        "language" to "$sourceLanguage-$targetLanguage",
                        "moduleType" to "modulePic"
                    )
                )
            }
        }

        /**
         * Binds the two labels to the view model, showing Locale.displayLanguage in the device's
         * default locale; for example, tag "ja" shows "Japanese" on an English device.
         * removeObservers drops every observer registered with the fragment as owner, not only the
         * ones added here.
         */
        override fun observeLanguages(observe: Boolean) {
            if (observe) {
                translateViewModel.sourceLanguage.observe(this@CameraFragment) { sl ->
                    binding.tvSourceLanguage.text = Locale.forLanguageTag(sl).displayLanguage
                }
                translateViewModel.targetLanguage.observe(this@CameraFragment) { tl ->
                    binding.tvTargetLanguage.text = Locale.forLanguageTag(tl).displayLanguage
                }
            } else {
                translateViewModel.sourceLanguage.removeObservers(this@CameraFragment)
                translateViewModel.targetLanguage.removeObservers(this@CameraFragment)
            }
        }

        /**
         * Unlocks the controls after any recognition outcome (its argument is the result's
         * isSuccess), switches the main button to the retake icon and hides the gallery button.
         * Only on success does the torch selector become the contrast button that opens
         * ContrastActivity.
         */
        fun reportEmpty(hasCameraContrast: Boolean) {
            hideProgressBar()
            binding.tvSourceLanguage.isClickable = true
            binding.tvTargetLanguage.isClickable = true
            binding.btnControl.setImageResource(R.mipmap.ic_recamera)
            binding.btnControl.isClickable = true
            binding.btnControl.visibility = View.VISIBLE
            binding.languageSelector.background?.alpha = 0xff
            binding.languageSelector.isClickable = true
            binding.tvSourceLanguage.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.white
                )
            )
            binding.tvTargetLanguage.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.white
                )
            )
            binding.ivExchange.alpha = 1f
            binding.ivExchange.isClickable = true
            // Hide the translated overlay while the image is pressed to show the original
            binding.overlay.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> if (event.getToolType(0) != MotionEvent.TOOL_TYPE_UNKNOWN)
                        binding.overlay.visibility = View.GONE
                    MotionEvent.ACTION_UP -> binding.overlay.visibility =
                        View.VISIBLE
                }
                // Returning true consumes the ACTION_DOWN, which is what makes the matching
                // ACTION_UP arrive here to show the overlay again. A press with an unknown tool
                // type never hides it.
                true
            }
            if (hasCameraContrast) {
                binding.torchSelector.visibility = View.VISIBLE
                binding.torchSelector.setButtonDrawable(R.drawable.ic_contrast)
                binding.torchSelector.setOnClickListener {
                    val b = Bundle()
                    // CompleteTransfer is passed with putBinder, so it must be an IBinder, under
                    // the key "complete_result". mCompleteResult is read when the button is
                    // tapped, not when the listener is set.
                    b.putBinder("complete_result", CompleteTransfer(mCompleteResult))
                    context?.also {
                        val intent = Intent(it, ContrastActivity::class.java)
                        intent.putExtras(b)
                        startActivity(intent)
                        AnalyticsHelper.report(it, "PT_camera_contrast")
                    }
                }
            }
            binding.ivSelectImage.visibility = View.INVISIBLE
        }
    }

    /**
     * The instance onViewCreated installs as mState; the instance created inline for mState only
     * fills that field until then.
     */
    internal val photoTranslateState: PhotoTranslateState = PhotoTranslateState()
    /**
     * The setter stops the old state's label observers before starting the new state's. In the
     * opposite order, removeObservers, which works by lifecycle owner, would also remove the
     * observers just added.
     */
    internal var mState: CameraState = PhotoTranslateState()
        set(value) {
            field.observeLanguages(false)
            value.observeLanguages(true)
            field = value
        }

    /**
     * Current step of the screen, one of the companion STATE_ codes; it starts at camera (100).
     */
    internal var currentStatus = STATE_CAMERA
    /**
     * Torch setting from before a shot, restored by reset; a gallery pick clears it.
     */
    internal var mPreTorchState: Boolean = false
    /**
     * Result of the last successful recognition. The contrast button reads it, and setLanguages
     * uses it to choose between retranslation paths; reset clears it.
     */
    internal var mCompleteResult: CompleteResult? = null

    /**
     * Routes the buttons to onClick and the gallery button to onRecordClick. The progress view
     * consumes every touch, so while it is visible taps do not reach the views beneath it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        binding.btnControl.setOnClickListener(this)
        binding.ivSelectImage.setOnRecordListener(this)
        binding.ivExchange.setOnClickListener(this)
        binding.languageSelector.setOnClickListener(this)
        binding.tvSourceLanguage.setOnClickListener(this)
        binding.tvTargetLanguage.setOnClickListener(this)
        binding.progress.setOnTouchListener { _, _ ->
            true
        }
    }

    /**
     * True only when the pair can be swapped: the current target must be a supported source and
     * the current source a supported target. For example, source "ja" and target "en" gives true
     * only if "en" is in the source list and "ja" is in the target list.
     */
    internal fun judgeExchangeEnable(
        sourceLocale: Locale,
        targetLocale: Locale,
        supportedSourceLocales: LocaleListCompat,
        supportedTargetLocales: LocaleListCompat
    ): Boolean {
        val targetSupported = isLanguageSupported(targetLocale, supportedSourceLocales)
        val sourceSupported = isLanguageSupported(sourceLocale, supportedTargetLocales)
        return targetSupported and sourceSupported
    }

    /**
     * Shows a dialog with two wheels of the current state's supported languages, preselected to
     * the view model's pair. Wheel changes only update the local picks and the in-dialog swap
     * button; nothing is applied until submit calls mState.setLanguages.
     */
    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, view: View) {
        val dialog = Dialog(requireActivity(), R.style.custom_dialog)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        dialog.setContentView(dialogView)
        val sourcePicker: WheelView = dialogView.findViewById(R.id.np_source_picker)
        val targetPicker: WheelView = dialogView.findViewById(R.id.np_target_picker)
        val submit = dialogView.findViewById<View>(R.id.submit_language)
        val exchange = dialogView.findViewById<View>(R.id.exchange_language)
        val supportSourceLanguages = mState.supportSourceLanguages()
        // Items carry Locale.language, the bare language code, as their tag, so a stored tag
        // matches only when it is also a bare code. With no match, the wheel starts at index 0.
        val sourceItems = Array(supportSourceLanguages.size()) { index->
            LanguageItem(supportSourceLanguages[index]!!.language,
                supportSourceLanguages[index]!!.displayLanguage)
        }
        // When several items match, the last one wins, since this loop has no break.
        var currentIndex = 0
        translateViewModel.getSourceData(mState).value?.also { languageTag ->
            sourceItems.forEachIndexed { i, value ->
                if (value.languageTag == languageTag) currentIndex = i
            }
        }
        sourcePicker.setData(sourceItems.toList())
        sourcePicker.setSelectedItemPosition(currentIndex)
        val supportTargetLanguages = mState.supportTargetLanguages()
        val targetItems = Array(supportTargetLanguages.size()) { index->
            LanguageItem(supportTargetLanguages[index]!!.language,
                supportTargetLanguages[index]!!.displayLanguage)
        }
        // The target index comes from scanning the locale list rather than the items, and the
        // first match wins.
        var index = 0
        translateViewModel.getTargetData(mState).value?.also { languageTag ->
            for (i in 0..supportTargetLanguages.size()) {
                if (supportTargetLanguages[i]?.language == languageTag) {
                    index = i
                    break
                }
            }
        }
        targetPicker.setData(targetItems.toList())
        targetPicker.setSelectedItemPosition(index)
        // The initial picks are read back from the wheels after their positions are set, so they
        // agree with what the dialog shows.
        var sourceLocale: LanguageItem =
            sourceItems[sourcePicker.getSelectedItemPosition()]
        var targetLocale: LanguageItem =
            targetItems[targetPicker.getSelectedItemPosition()]

        // Each listener keeps its pick in step with its wheel and re-evaluates whether the swap is
        // allowed for the new pair.
        val sourceWheelListener = object : WheelView.OnItemSelectedListener<Any?> {
            override fun onItemSelected(wheelView: WheelView, data: Any?, position: Int) {
                sourceLocale = data as LanguageItem
                exchange.isEnabled = judgeExchangeEnable(
                    Locale.forLanguageTag(sourceLocale.languageTag),
                    Locale.forLanguageTag(targetLocale.languageTag),
                    supportSourceLanguages,
                    supportTargetLanguages
                )
            }
        }
        val targetWheelListener = object : WheelView.OnItemSelectedListener<Any?> {
            override fun onItemSelected(wheelView: WheelView, data: Any?, position: Int) {
                targetLocale = data as LanguageItem
                exchange.isEnabled = judgeExchangeEnable(
                    Locale.forLanguageTag(sourceLocale.languageTag),
                    Locale.forLanguageTag(targetLocale.languageTag),
                    supportSourceLanguages,
                    supportTargetLanguages
                )
            }
        }
        exchange.isEnabled = judgeExchangeEnable(
            Locale.forLanguageTag(sourceLocale.languageTag),
            Locale.forLanguageTag(targetLocale.languageTag),
            supportSourceLanguages,
            supportTargetLanguages
        )
        sourcePicker.setOnItemSelectedListener(sourceWheelListener)
        targetPicker.setOnItemSelectedListener(targetWheelListener)
        // Moves each wheel to the item matching the other side's current pick, or to index 0 when
        // that language is missing from the other list. In this method, the picks change only
        // inside the wheels' item listeners.
        exchange.setOnClickListener {
            val sourceIndex = sourcePicker.getData().indexOfFirst { it.languageTag == targetLocale.languageTag }.takeIf { it >= 0 }
            val targetIndex = targetPicker.getData().indexOfFirst { it.languageTag == sourceLocale.languageTag }.takeIf { it >= 0 }
            sourcePicker.setSelectedItemPosition(sourceIndex ?: 0)
            targetPicker.setSelectedItemPosition(targetIndex?: 0)
        }
        // Kotlin binds && tighter than ||, so the change is applied when no result is on screen or
        // when the network is available. With a result shown, setLanguages starts a new
        // translation; offline, the dialog closes with a toast instead.
        submit.setOnClickListener {
            if (dialog.isShowing) dialog.dismiss()
            if (currentStatus != STATE_RESULT_FROM_CAMERA_SUCCESS
                && currentStatus != STATE_RESULT_FROM_GALLERY_SUCCESS
                && currentStatus != STATE_RESULT_FROM_CAMERA_FAIL
                && currentStatus != STATE_RESULT_FROM_GALLERY_FAIL
                || ClipboardHelper.isNetworkAvailable(context)
            ) {
                // The analytics pair is joined with "&", for example "ja&en". A null tag returns
                // from the listener after the languages were already applied, so only the event is
                // skipped.
                mState.setLanguages(sourceLocale, targetLocale)
                when (mState.mode()) {
                    0 -> {
                        AnalyticsHelper.report(
                            context, "PT_lan_click_success", hashMapOf(
                                "source_target_language" to
                                        "${translateViewModel.getSourceData(mState).value ?: return@setOnClickListener}&${
                                            translateViewModel.getTargetData(
                                                mState
                                            ).value ?: return@setOnClickListener
                                        }"
                            )
                        )
                    }
                    1 -> {
                        AnalyticsHelper.report(
                            context, "LO_lan_click_success", hashMapOf(
                                "source_target_language" to
                                        "${translateViewModel.getSourceData(mState).value ?: return@setOnClickListener}&${
                                            translateViewModel.getTargetData(
                                                mState
                                            ).value ?: return@setOnClickListener
                                        }"
                            )
                        )
                    }
                }
            } else {
                Toast.makeText(requireContext(), R.string.network_unavailable, Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // While the dialog is up, the toolbar language selector is hidden. On dismiss it is shown
        // again and full screen is re-applied, unless the fragment no longer has an activity.
        dialog.setOnShowListener {
            binding.languageSelector.visibility = View.INVISIBLE
        }
        dialog.setOnDismissListener {
            if (activity == null) return@setOnDismissListener
            binding.languageSelector.visibility = View.VISIBLE
            ImmersionBar.with(this).fullScreen(true).init()
        }

        targetPicker.setVibratorEnable(true)
        sourcePicker.setVibratorEnable(true)
        // The dialog window starts with the navigation bar hidden and re-applies the immersive
        // flags on every system UI visibility change, so bars that appear are hidden again. It
        // uses IMMERSIVE_STICKY from KitKat on and LOW_PROFILE before it.
        dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        dialog.window?.decorView
            ?.setOnSystemUiVisibilityChangeListener { visibility ->
                val flags: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                } else {
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LOW_PROFILE
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN) // hide status bar
                }

                dialog.window?.decorView?.systemUiVisibility = flags
            }
        dialog.show()
    }

    /**
     * Swaps the pair through setLanguages, so the swap is persisted and, with a result on screen,
     * translated again. For source "ja" and target "en", the new source is "en", labelled with
     * English's display name, and the target is "ja". A missing tag makes it do nothing.
     */
    private fun exchangeLanguage(context: Context) {
        val targetLanguage = translateViewModel.getTargetData(mState).value?: return
        val sourceLanguage = translateViewModel.getSourceData(mState).value?: return
        // The view model is written here and again, with the same values, inside setLanguages.
        translateViewModel.getSourceData(mState).value = targetLanguage
        translateViewModel.getTargetData(mState).value = sourceLanguage
        val sourceLocale = Locale.forLanguageTag(targetLanguage)
        val targetLocale = Locale.forLanguageTag(sourceLanguage)
        mState.setLanguages(
            LanguageItem(targetLanguage, sourceLocale.displayLanguage),
            LanguageItem(sourceLanguage, targetLocale.displayLanguage)
        )
    }

    /**
     * Configures the layout's camera view and hands it to mCameraSource as mCamera, with
     * mCameraSource's CameraCallback as its listener. The nested with blocks make getString
     * resolve against the fragment context and let mCamera be assigned on the camera source.
     */
    private fun initPreviewView() {
        with(mCameraSource){
            with(requireContext()){
                binding.previewContainer.apply {
                    setEngine(CameraEngine.CAMERA2)
                    setExperimental(true)
                    setPreview(PreviewType.GL_SURFACE)
                    setPlaySounds(false)
                    setGrid(GridMode.DRAW_3X3)
                    setFlash(FlashMode.OFF)
                    setAudio(AudioMode.OFF)
                    setFacing(Facing.BACK)
                    mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
                    mapGesture(Gesture.LONG_TAP, GestureAction.NONE)
                    mapGesture(Gesture.PINCH, GestureAction.ZOOM)
                    setMode(CaptureMode.PICTURE)
                    setAutoFocusMarker(AutoFocusMarker())
                    setUseDeviceOrientation(false)
                    setFrameProcessingFormat(ImageFormat.YUV_420_888)
                    setGridTips(getString(R.string.grid_tips))
                    // Must be assigned before the listener registration below, setTorch or
                    // takePicture use mCamera.
                    mCamera = this@apply
                    setLifecycleOwner(this@CameraFragment)
                    mCamera.addCameraListener(mCameraSource.CameraCallback())
                }
            }
        }
    }

    /**
     * Fires a capture with default options. The image comes back through onPicturetaked or
     * onPicturetakeFail, since onViewCreated registers this fragment as the capture listener.
     */
    private fun takePicture() {
        val options = PictureResult.PictureOptions()
        mCameraSource.mCamera.takePicture(options)
    }

    /**
     * Loads a ByteArray from the camera or a Uri from the gallery into ivPreview as a bitmap. Once
     * Glide decodes it, the bitmap is stored and recognition starts through the current state. dpi
     * defaults to 0 and is passed on to recognize.
     */
    private fun doOcrTranslate(data: Any, dpi: Int = 0) {
        Glide.with(requireContext())
            .asBitmap()
            .load(data)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // A load failure shows the fail banner for 2000 ms and resets to the camera,
                    // which also clears the translating status the caller set. Returning false
                    // leaves failure handling to Glide.
                    binding.failToast.visibility = View.VISIBLE
                    binding.failToastText.text = getString(R.string.load_image_fail)
                    binding.failToast.postDelayed(
                        { binding.failToast.visibility = View.GONE },
                        2000
                    )
                    mState.reset()
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Kept so setLanguages can translate the same image again later.
                    mPreviewBitmap = resource
                    binding.ivPreview.visibility = View.VISIBLE
                    // Missing tags fall back to "en" on both sides.
                    val sourceLanguage = translateViewModel.getSourceData(mState).value ?: "en"
                    val targetLanguage = translateViewModel.getTargetData(mState).value ?: "en"
                    showProgressBar()
                    mState.recognize(
                        resource,
                        sourceLanguage,
                        targetLanguage,
                        dpi
                    )
                    // Returning false lets Glide still put the bitmap into ivPreview.
                    return false
                }
            }).into(binding.ivPreview)
    }

    /**
     * Camera shots use CENTER_CROP on both layers, so the overlay lines up with the preview;
     * gallery images use CENTER_INSIDE instead. The torch's checked state is saved for reset
     * before the torch is switched off.
     */
    private fun onImageSaved(data: ByteArray, dpi: Int) {
        binding.ivPreview.scaleType = ImageView.ScaleType.CENTER_CROP
        binding.overlay.scaleType = ImageView.ScaleType.CENTER_CROP
        doOcrTranslate(data)
        mPreTorchState = binding.torchSelector.isChecked
        mCameraSource.setTorch(false)
    }

    /**
     * The alert cannot be cancelled; the only way out is OK, which finishes the host activity.
     */
    private fun showErrorAlert(context: Context, cameraE: Exception) {
        val builder = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
        builder.setPositiveButton(android.R.string.ok) { _, _->
            activity?.finish()
        }.setCancelable(false).create().show()
    }

    /**
     * Maps a translating status to its failure status (500 to 402, 501 to 403) and leaves any
     * other status unchanged. It then shows the message as a toast, logs an error event for the
     * state's mode and sends a failure event. A null context or missing tag skips the later
     * events.
     */
    internal fun recognitionFailure(e: Throwable?=null) {
        currentStatus = when (currentStatus) {
            STATE_TRANSLATING_CAMERA -> STATE_RESULT_FROM_CAMERA_FAIL
            STATE_TRANSLATING_GALLERY -> STATE_RESULT_FROM_GALLERY_FAIL
            else -> currentStatus
        }
        showTranslateError(e)
        when (mState.mode()) {
            0 -> {
                val context = context ?: return
                ErrorReporter.report(
                    context,
                    "PT__camera_click_fail",
                    currentStatus,
                    e
                )
            }
            1 -> {
                val context = context ?: return
                ErrorReporter.report(
                    context,
                    "LO__camera_click_fail",
                    currentStatus,
                    e
                )
            }
        }
        val context = context ?: return
        // errorMessage falls back to "unknown error" when the throwable or its message is null.
        AnalyticsHelper.report(
            context, "Trans_translate_failure", hashMapOf(
                "language" to "${translateViewModel.getSourceData(mState).value ?: return}-${
                    translateViewModel.getTargetData(
                        mState
                    ).value ?: return
                }",
                "moduleType" to "modulePic",
                "errorMessage" to (e?.message?: "unknown error")
            )
        )
    }

    /**
     * Maps a translating status to its success (500 to 400, 501 to 401) with success events, and a
     * failed status to the matching success (402 to 400, 403 to 401) without events, then draws
     * the bitmap into the overlay. Each ?: return exits the whole method, so a null context or tag
     * also skips drawing.
     */
    internal fun recognitionSuccess(bitmap: Bitmap?) {
        when (currentStatus) {
            STATE_TRANSLATING_CAMERA -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
                AnalyticsHelper.report(context ?: return, "PT__camera_click_success")
                AnalyticsHelper.report(
                    context ?: return, "Trans_translate_success", hashMapOf(
                        "language" to "${translateViewModel.getSourceData(mState).value ?: return}-${
                            translateViewModel.getTargetData(
                                mState
                            ).value ?: return
                        }",
                        "moduleType" to "modulePic"
                    )
                )
            }
            STATE_TRANSLATING_GALLERY -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
                AnalyticsHelper.report(context ?: return, "PT__gallery_click_success")
                AnalyticsHelper.report(
                    context ?: return, "Trans_translate_success", hashMapOf(
                        "language" to "${translateViewModel.getSourceData(mState).value ?: return}-${
                            translateViewModel.getTargetData(
                                mState
                            ).value ?: return
                        }",
                        "moduleType" to "modulePic"
                    )
                )
            }
            STATE_RESULT_FROM_CAMERA_FAIL -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
            }
            STATE_RESULT_FROM_GALLERY_FAIL -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
            }
        }
        context?.also {
            // onResourceReady sets the drawable itself and returns true, so Glide does not set it
            // a second time. A failed load returns false, leaving failure handling to Glide.
            Glide.with(it).load(bitmap).listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    binding.overlay.visibility = View.VISIBLE
                    binding.overlay.setImageDrawable(resource)
                    return true
                }

            }).into(binding.overlay)
        }
    }

    /**
     * Because initView makes the progress view consume all touches, showing it also blocks taps on
     * the views beneath.
     */
    internal fun showProgressBar() {
        binding.progress.visibility = View.VISIBLE
    }


    internal fun hideProgressBar() {
        binding.progress.visibility = View.GONE
    }


    /**
     * Both this and setImageFromGallery translate the image at uri as a gallery image (status 501)
     * and send the same gallery analytics event.
     */
    fun setImageFromShot(uri: Uri) {
        setImageFromUri(uri)
        context?.also {
            AnalyticsHelper.report(it, "PT_gallery_iden_click")
        }
    }

    fun setImageFromGallery(uri: Uri) {
        setImageFromUri(uri)
        context?.also {
            AnalyticsHelper.report(it, "PT_gallery_iden_click")
        }
    }

    fun setScreenShotMode(screenShotMode: Boolean) {
        this.screenShotMode = screenShotMode
    }

    /**
     * Marks the run as a gallery translation before loading, so the outcome maps to 401 or 403.
     * CENTER_INSIDE keeps the whole image visible on both layers.
     */
    private fun setImageFromUri(uri: Uri) {
        currentStatus = STATE_TRANSLATING_GALLERY
        binding.ivPreview.scaleType = ImageView.ScaleType.CENTER_INSIDE
        binding.overlay.scaleType = ImageView.ScaleType.CENTER_INSIDE
        enterTranslateState()
        doOcrTranslate(uri)
    }

    /**
     * A null error or message shows an empty toast.
     */
    private fun showTranslateError(e: Throwable? = null) {
        Toast.makeText(requireContext(), e?.message?: "", Toast.LENGTH_SHORT).show()
    }

    /**
     * Locks the screen for a translation. The language controls and main button stop responding,
     * the selector background drops to alpha 102 of 255, the swap button drops to half opacity,
     * and the overlay, torch and gallery buttons are hidden. reportEmpty undoes most of this, and
     * reset undoes the rest.
     */
    internal fun enterTranslateState() {
        binding.tvSourceLanguage.isClickable = false
        binding.tvTargetLanguage.isClickable = false
        binding.btnControl.isClickable = false
        binding.languageSelector.background?.alpha = 102
        binding.languageSelector.isClickable = false
        binding.tvSourceLanguage.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        binding.tvTargetLanguage.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        binding.ivExchange.alpha = 0.5f
        binding.ivExchange.isClickable = false
        binding.overlay.visibility = View.INVISIBLE
        binding.torchSelector.visibility = View.INVISIBLE
        binding.ivSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Loads the stored pair from the "prefer_camera" preferences into the view model. The source
     * defaults to English and falls back to English when the stored tag is not in
     * SupportedLanguages.list. The target defaults to the device language and is not checked.
     * Without a context, the view model is left as it is.
     */
    internal fun readLanguage() {
        var sourceLanguage = if (Locale.getDefault().language == Locale.ENGLISH.language) {
            Locale.ENGLISH.language
        } else {
            Locale.ENGLISH.language
        }
        context?.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)?.also { sp ->
            sourceLanguage = sp.getString("key_source_lang", sourceLanguage) ?: sourceLanguage
            if (!SupportedLanguages.list.contains(sourceLanguage)) sourceLanguage = Locale.ENGLISH.language
            val targetLanguage =
                sp.getString("key_target_lang", Locale.getDefault().language) ?: Locale.getDefault().language
            translateViewModel.getSourceData(mState).value = sourceLanguage
            translateViewModel.getTargetData(mState).value = targetLanguage
        }
    }

    /**
     * Reads the label keys from the same preferences. The source defaults to the view model's
     * current target, and the target to its current source. Only the source is checked against
     * SupportedLanguages.list, falling back to English.
     */
    internal fun readLanguageLabel() {
        context?.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)?.also { sp ->
            val sourceLanguage: String? =
                sp.getString("key_source_lang_label", translateViewModel.targetLanguage.value)
                    ?: translateViewModel.targetLanguage.value
            val targetLanguage: String? =
                sp.getString("key_target_lang_label", translateViewModel.sourceLanguage.value)
                    ?: translateViewModel.sourceLanguage.value
            translateViewModel.getSourceData(mState).value = if (SupportedLanguages.list.contains(sourceLanguage)) sourceLanguage else Locale.ENGLISH.language
            translateViewModel.getTargetData(mState).value = targetLanguage
        }
    }

    /**
     * Sets the locale on the given context's resources for later lookups; null or empty input
     * leaves them unchanged.
     */
    fun changeAppLanguage(context: Context, newLanguage: String?) {
        if (TextUtils.isEmpty(newLanguage)) return
        val res = context.resources
        val config = res.configuration
        val locale = Locale.forLanguageTag(newLanguage)
        config.setLocale(locale)
        res.updateConfiguration(config, res.displayMetrics)
    }

    /**
     * Reorders the arguments for recognizeAndTranslate, which takes dpi second, and returns its
     * LiveData.
     */
    internal fun translateImage(
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String,
        dpi: Int
    ): LiveData<Result<CompleteResult>>? {
        return translateViewModel.recognizeAndTranslate(
            bitmap,
            dpi,
            sourceLanguage,
            targetLanguage
        )
    }

    /**
     * Order matters here. mState is switched first so the label observers are attached. binding
     * and the camera source must exist before initPreviewView, initView and reset use them, and
     * handleIntent comes after reset so a shared image's translating state is not undone.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).fullScreen(true).init()
        mState = photoTranslateState
        binding = CameraFragmentBinding.bind(view)
        mCameraSource  = CameraSource()
        initPreviewView()
        initView()
        mState.reset()
        handleIntent()
        mCameraSource.captureListener = this
        // Back from a result returns to the camera; from the camera or during a translation, it
        // finishes the activity. The callback is tied to the view lifecycle, so it goes away with
        // the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when (currentStatus) {
                        STATE_RESULT_FROM_CAMERA_FAIL,
                        STATE_RESULT_FROM_GALLERY_FAIL,
                        STATE_RESULT_FROM_CAMERA_SUCCESS,
                        STATE_RESULT_FROM_GALLERY_SUCCESS -> {
                            mState.reset()
                        }
                        else -> activity?.finish()
                    }
                }
            })
    }


    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * The capture can complete after the fragment has left. The checks short-circuit, so
     * requireActivity runs only when an activity is attached.
     */
    override fun onPicturetaked(data: ByteArray, dpi: Int) {
        if (isDetached || activity == null || requireActivity().isDestroyed) return
        onImageSaved(data, dpi)
    }

    /**
     * Both camera failure callbacks end in the same alert, which finishes the activity.
     */
    override fun onPicturetakeFail(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    /**
     * Mirrors the camera source's status into the torch checkbox: 0 checks it, 1 unchecks it, and
     * any other value leaves it alone.
     */
    override fun onStatusChange(status: Int) {
        when(status){
            0  -> {
                binding.torchSelector.apply {
                    isChecked = true
                }
            }
            1  -> {
                binding.torchSelector.apply {
                    isChecked = false
                }
            }
        }
    }

    /**
     * The torch is switched off whenever the fragment pauses; mPreTorchState is left as it is.
     */
    override fun onPause() {
        super.onPause()
        mCameraSource.setTorch(false)
    }

    /**
     * A tap is dropped when ClickGuard.check returns true. In camera state, a main-button tap
     * needs the network, then moves to 500, locks the controls and captures. In a result state it
     * resets to the camera. At 500 or 501 the tap has no effect.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_control -> {
                if (ClickGuard.check(v)) return
                when (currentStatus) {
                    STATE_CAMERA -> {
                        if (!ClipboardHelper.isNetworkAvailable(v.context)) {
                            Toast.makeText(
                                requireContext(),
                                R.string.network_unavailable,
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        currentStatus = STATE_TRANSLATING_CAMERA
                        enterTranslateState()
                        takePicture()
                        when(mState.mode()){
                           0  -> {
                               context?.also {context ->
                                   AnalyticsHelper.report(context, "PT_camera_click")
                               }
                           }
                           1 -> {
                               context?.also {context ->
                                   AnalyticsHelper.report(context, "LO_camera_click")
                               }
                           }
                        }
                    }
                    STATE_RESULT_FROM_CAMERA_SUCCESS,
                    STATE_RESULT_FROM_GALLERY_SUCCESS,
                    STATE_RESULT_FROM_CAMERA_FAIL,
                    STATE_RESULT_FROM_GALLERY_FAIL -> {
                        mState.reset()
                        // In mode 0, a refresh sends both PT_exit and PT_camera_refresh; mode 1
                        // sends only LO_camera_refresh.
                        when(mState.mode()){
                            0 -> {
                                context?.also {context ->
                                    AnalyticsHelper.report(context, "PT_exit")
                                    AnalyticsHelper.report(context, "PT_camera_refresh")
                                }
                            }
                            1 -> {
                                context?.also {context ->
                                    AnalyticsHelper.report(context, "LO_camera_refresh")
                                }
                            }
                        }
                    }
                }
            }
            // The checkable view's state after the click sets the torch and is remembered for
            // reset; a non-checkable view turns the torch off.
            R.id.torch_selector -> {
                mCameraSource.setTorch((v as? Checkable)?.isChecked == true)
                mPreTorchState = (v as? Checkable)?.isChecked == true
                context?.also {
                    AnalyticsHelper.report(it, "PT_flash_click")
                }
            }
            // Any of the three language views opens the picker dialog.
            R.id.tv_source_language,
            R.id.tv_target_language,
            R.id.language_selector -> {
                if (ClickGuard.check(v)) return
                languagePicker(v.context, v)
                context?.also {
                    AnalyticsHelper.report(it, "PT_lan_click")
                }
            }
            R.id.iv_exchange -> {
                if (ClickGuard.check(v)) return
                exchangeLanguage(v.context)
                context?.also {
                    AnalyticsHelper.report(it, "PT_lan_click_switch")
                }
            }
        }
    }

    /**
     * A picked image is translated as a gallery image. A returned language tag is only saved under
     * the source or target key; the view model and labels are not updated here. A missing result
     * intent or tag does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_SELECT_IMAGE -> {
                val uri = data?.data
                uri?.let { setImageFromGallery(it) }
            }
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> {
                val languageTag = data?.getStringExtra("languageTag") ?: return
                context?.also{ ctx->
                    ClipboardHelper.apply {
                        save(ctx, "key_source_lang", languageTag)
                    }
                }

            }
            REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                val languageTag = data?.getStringExtra("languageTag") ?: return
                context?.also{ ctx->
                    ClipboardHelper.save(ctx, "key_target_lang", languageTag)
                }
            }
        }
    }

    /**
     * Opens the system picker for any image type, after the repeat-tap guard and a network check.
     * If no picker app exists, the fail banner shows for 2000 ms. After the try, the torch is
     * switched off and its saved state cleared, so reset will not switch it back on.
     */
    override fun onRecordClick(v: View) {
        if (ClickGuard.check(v)) return
        if (!ClipboardHelper.isNetworkAvailable(v.context)) {
            Toast.makeText(requireContext(), R.string.network_unavailable, Toast.LENGTH_SHORT)
                .show()
            return
        }
        try {
            // Create the Intent for Image Gallery.
            val i = Intent(Intent.ACTION_PICK)

            i.setType("image/*")

            // Start Intent
            startActivityForResult(i, REQUEST_CODE_SELECT_IMAGE)
            val ctx = context ?: return
            AnalyticsHelper.report(ctx, "PT_gallery_click")
        } catch (e: ActivityNotFoundException) {
            binding.failToast.visibility = View.VISIBLE
            binding.failToastText.text = context?.getString(R.string.gallery_not_found)
            binding.failToast.postDelayed(
                { binding.failToast.visibility = View.GONE },
                2000
            )
        }
        mCameraSource.setTorch(false)
        mPreTorchState = false
    }

    override fun onEventUp(v: View) {
    }
}
