// Stand-in for the camera device. Its scene (what is before the lens) is the image file that the
// system property "camera.scene" names: it is shown as the preview and taken as the picture.
// No scene, or an unreadable one, is a camera error.
package com.cylerex.translate.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import controls.AudioMode;
import controls.CameraEngine;
import controls.CaptureMode;
import controls.Facing;
import controls.FlashMode;
import controls.GridMode;
import controls.PreviewType;
import gestures.Gesture;
import gestures.GestureAction;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import listeners.CameraListener;
import markers.AutoFocusMarker;

/**
 * Apart from the scene, each camera setting is only stored in a field that its getter returns;
 * none of them changes what open or takePicture do. The preview is a CENTER_CROP ImageView that
 * fills the frame.
 */
public class CameraView extends FrameLayout implements LifecycleEventObserver {
    public static final String SCENE_PROPERTY = "camera.scene";

    private final ImageView preview;
    /**
     * Listener calls are posted through this handler, so they run later on the main thread and
     * never inside open or takePicture; a test must run the main looper to see them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each delivery iterates over a copy of this list, so a listener may add or remove listeners
     * during a call without a ConcurrentModificationException.
     */
    private final List<CameraListener> listeners = new ArrayList<>();
    private final EnumMap<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);
    private CameraEngine engine;
    private boolean experimental;
    private PreviewType previewType;
    private boolean playSounds;
    private GridMode grid;
    /**
     * Flash starts as OFF, while the other enum settings start as null until set.
     */
    private FlashMode flash = FlashMode.OFF;
    private AudioMode audio;
    private Facing facing;
    private CaptureMode mode;
    private AutoFocusMarker autoFocusMarker;
    private boolean useDeviceOrientation;
    private int frameProcessingFormat;
    private String gridTips;
    private LifecycleOwner lifecycleOwner;
    /**
     * Set only by a successful open and cleared by close. takePicture fails while it is false,
     * even when the scene file is readable.
     */
    private boolean opened;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CameraEngine getEngine() { return engine; }
    public void setEngine(CameraEngine engine) { this.engine = engine; }
    public boolean getExperimental() { return experimental; }
    public void setExperimental(boolean experimental) { this.experimental = experimental; }
    public PreviewType getPreview() { return previewType; }
    public void setPreview(PreviewType preview) { this.previewType = preview; }
    public boolean getPlaySounds() { return playSounds; }
    public void setPlaySounds(boolean playSounds) { this.playSounds = playSounds; }
    public GridMode getGrid() { return grid; }
    public void setGrid(GridMode grid) { this.grid = grid; }
    public FlashMode getFlash() { return flash; }
    public void setFlash(FlashMode flash) { this.flash = flash; }
    public AudioMode getAudio() { return audio; }
    public void setAudio(AudioMode audio) { this.audio = audio; }
    public Facing getFacing() { return facing; }
    public void setFacing(Facing facing) { this.facing = facing; }
    public CaptureMode getMode() { return mode; }
    public void setMode(CaptureMode mode) { this.mode = mode; }
    public AutoFocusMarker getAutoFocusMarker() { return autoFocusMarker; }
    public void setAutoFocusMarker(AutoFocusMarker marker) { this.autoFocusMarker = marker; }
    public boolean getUseDeviceOrientation() { return useDeviceOrientation; }
    public void setUseDeviceOrientation(boolean use) { this.useDeviceOrientation = use; }
    public int getFrameProcessingFormat() { return frameProcessingFormat; }
    public void setFrameProcessingFormat(int format) { this.frameProcessingFormat = format; }
    public void setGridTips(String tips) { this.gridTips = tips; }
    public void mapGesture(Gesture gesture, GestureAction action) { gestures.put(gesture, action); }
    public List<CameraListener> getListeners() { return listeners; }
    public void addCameraListener(CameraListener listener) { listeners.add(listener); }
    /**
     * Controller calls land on the view itself.
     */
    public CameraView getCameraController() { return this; }
    public LifecycleOwner getLifecycleOwner() { return lifecycleOwner; }

    /** The camera opens when its owner resumes and closes when it pauses. */
    public void setLifecycleOwner(LifecycleOwner owner) {
        // Detaching from the previous owner first keeps its events from reaching the view after a
        // new owner is set; passing null only detaches.
        if (lifecycleOwner != null) lifecycleOwner.getLifecycle().removeObserver(this);
        lifecycleOwner = owner;
        if (owner != null) owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // ON_DESTROY drops the owner so the view stops observing; every other event does nothing.
        if (event == Lifecycle.Event.ON_RESUME) open();
        else if (event == Lifecycle.Event.ON_PAUSE) close();
        else if (event == Lifecycle.Event.ON_DESTROY) setLifecycleOwner(null);
    }

    public void open() {
        // The scene is read afresh on each open, so a changed property takes effect at the next
        // resume. An unset property, an unreadable file or bytes that do not decode all give a
        // null bitmap, reported as REASON_FAILED_TO_CONNECT, and opened keeps its earlier value.
        byte[] scene = readScene();
        Bitmap bitmap = scene == null ? null : BitmapFactory.decodeByteArray(scene, 0, scene.length);
        if (bitmap == null) {
            error(new CameraException("no camera scene", CameraException.REASON_FAILED_TO_CONNECT));
            return;
        }
        opened = true;
        preview.setImageBitmap(bitmap);
    }

    public void close() {
        opened = false;
        // Clearing the preview leaves the frame empty until the next successful open.
        preview.setImageDrawable(null);
    }

    /** Hands the scene's bytes to each listener, on the main thread. */
    public void takePicture(PictureResult.PictureOptions options) {
        // At capture the file is read again rather than taken from the preview, and the bytes go
        // out undecoded, so the picture is whatever the file holds at this moment.
        byte[] scene = opened ? readScene() : null;
        if (scene == null) {
            error(new CameraException("picture failed", CameraException.REASON_PICTURE_FAILED));
            return;
        }
        PictureResult result = new PictureResult(scene);
        main.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) listener.onPictureTaken(result);
        });
    }

    /**
     * Errors reach listeners the same posted way as pictures, so a failing open or takePicture
     * returns before any listener hears of it.
     */
    private void error(CameraException exception) {
        main.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) listener.onCameraError(exception);
        });
    }

    /**
     * An unset property gives null, and so does any exception while reading, such as a missing
     * file; both callers treat null as a camera error.
     */
    private static byte[] readScene() {
        String path = System.getProperty(SCENE_PROPERTY);
        try {
            return path == null ? null : Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }
}
