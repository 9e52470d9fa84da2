/*
 * Scans QR codes from the camera preview and stores each decoded value as a tag, closing the
 * screen shortly after the first hit. onResume opens the camera, and surfaceCreated configures it
 * (preview size, focus mode, mono effect, flash and per-frame callback) and then starts focusing.
 * Frames reach detectQRCode in two ways: every preview frame while fewer than two detections are
 * in flight, and a one-shot chain, started on each focus success, that raises exposure
 * compensation one step per frame from minimum to maximum before the settings are reset. Detection
 * results arrive on listeners that count down detectionQueue, save tags and check the finish
 * deadline.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.AppDatabase;
import com.evrinix.android.evrinix2.db.entities.TagEntity;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.QRCodeHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PictureCallback, Camera.AutoFocusCallback, Camera.AutoFocusMoveCallback, Camera.PreviewCallback {

    private static final String TAG = "TagScanActivity";
    /**
     * Modes read by autoExposeNext: with DETECTION_AUTOEXPOSURE the next step restarts at the
     * minimum exposure, otherwise it rises by one.
     */
    private static final int DETECTION_AUTOFOCUS = 0, DETECTION_AUTOEXPOSURE = 1;
    /**
     * Created while the activity is constructed on the main thread, so posted tasks such as the
     * release in stopCamera also run on the main thread.
     */
    private final Handler handler = new Handler();
    private FloatingActionButton flashOnButton;
    private FloatingActionButton flashOffButton;
    private Camera camera;
    /**
     * Edited in place and pushed with camera.setParameters; surfaceCreated, onAutoFocus and
     * autoExposeNext re-read it from the camera, so edits not yet applied are lost at those
     * points.
     */
    private Camera.Parameters currentParameters;
    private SurfaceView preview;
    /** Whether the preview surface exists, so a resume without a new surface still starts it. */
    private boolean surfaceExists;
    private Evrinix2 app;
    private int currentDetection = DETECTION_AUTOFOCUS;
    /**
     * Exposure compensation step of the current sweep; starts at the camera minimum and rises by
     * one per scanned frame.
     */
    private int currentExposure;
    /**
     * Chosen in surfaceCreated; startAutofocus and the reset at the end of each sweep read it, so
     * it must be set before either runs.
     */
    private String focusMode;

    // shared state all accessed on UI thread
    protected int detectionQueue = 0;
    /**
     * Zero until a QR code is found, then the System.currentTimeMillis time after which a
     * completing detection closes the activity.
     */
    protected long shouldFinish = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_scan);
        flashOnButton = findViewById(R.id.flashOnButton);
        flashOffButton = findViewById(R.id.flashOffButton);

        app = (Evrinix2) getApplication();

        preview = findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);

        flashOnButton.setOnClickListener(this::flashOnClicked);
        flashOffButton.setOnClickListener(this::flashOffClicked);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Create an instance of Camera
        camera = Camera.open();
        if (surfaceExists) {
            surfaceCreated(preview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The release is posted rather than run now, so it happens on a later turn of the main
        // loop.
        stopCamera();
    }

    @Override
    public void onAutoFocus(boolean success, Camera theCam) {
        // A successful focus grabs one frame for detection, and that detection schedules the next
        // exposure step, so one focus starts a whole sweep.
        if (success) {
            Log.e(TAG, "AUTOFOCUS");
            this.currentDetection = DETECTION_AUTOFOCUS;
            this.currentParameters = camera.getParameters();
            camera.setOneShotPreviewCallback((data, cam) -> {
                detectQRAndScheduleNext(data,cam);
            });
        } else {
            Log.d(TAG, "Autofocus failed, try again");
            startAutofocus();
        }
    }

    @Override
    public void onAutoFocusMoving(boolean started, Camera camera) {
        // In continuous picture mode this code never calls camera.autoFocus, so the end of a focus
        // move is treated as a successful focus and starts a sweep.
        if (!started) {
            onAutoFocus(true,camera);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // no code: we use onPreviewFrame instead of onPictureTaken

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Per-frame detection is skipped once two detections are in flight; the one-shot sweep
        // frames do not make this check.
        if (detectionQueue < 2) {
            detectQRCode(data,camera);
        }
    }

    public void autoExposeNext() {
        // Example: with min -2, max 2 and currentExposure at -2, successive calls set -1, 0, 1 and
        // 2, each applied before one frame is taken; once it is 2, scheduleNextQRDetection resets
        // the settings instead of calling here.
        currentParameters = camera.getParameters();
        int minEV = currentParameters.getMinExposureCompensation();
        int maxEV = currentParameters.getMaxExposureCompensation();
        if (currentExposure < maxEV) {
            // ask system to adjust exposure
            if (currentDetection == DETECTION_AUTOEXPOSURE) {
                currentExposure = minEV;
            } else {
                currentExposure += 1;
            }
            Log.d(TAG,"Detecting with exposure "+currentExposure);

            currentParameters.setExposureCompensation(currentExposure);
            camera.setParameters(currentParameters);
            camera.setOneShotPreviewCallback((data, cam) -> {
                detectQRAndScheduleNext(data,cam);
            });
        }
    }
    /****** SurfaceHolder.Callback implementation ******/

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceExists = true;
        // surfaceExists is set first so that onResume can finish setup later if the holder calls
        // this before a camera is open.
        if (camera==null) {
            // no camera opened: abort until onResume opens one
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Crash.report(e);
        }

        Camera.Size size = camera.getParameters().getPreviewSize();
        final float aspectRatio = (float) size.width / (float) size.height;


        /* upscale camera preview size to fit parent view pre-rotation */
        int parentWidth = preview.getWidth() + 20;
        int parentHeight = preview.getHeight();

        ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();

        // Example: a 1280x720 preview gives a ratio of 1.777; in portrait, with the display turned
        // 90 degrees and a 1600 px tall view, the width becomes 1600/1.777 = 900; in landscape a
        // 1900 px wide view gives width 1920 and height 1920/1.777 = 1080.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            camera.setDisplayOrientation(90);
            layoutParams.height = parentHeight;
            layoutParams.width = (int) (parentHeight / aspectRatio);
        } else {
            camera.setDisplayOrientation(0);
            layoutParams.width = parentWidth;
            layoutParams.height = (int) (parentWidth / aspectRatio);
        }

        preview.setLayoutParams(layoutParams);

        // set photo capture parameters
        currentParameters = camera.getParameters();
        // Preference order is continuous picture, macro, auto, then fixed; fixed is also used when
        // the camera reports no list.
        List<String> focusModes = currentParameters.getSupportedFocusModes();
        if(focusModes !=null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
            }
        } else {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        }

        currentParameters.setFocusMode(focusMode);

        currentParameters.setVideoStabilization(true);
        List<String> effects = currentParameters.getSupportedColorEffects();
        if(effects != null && effects.contains(Camera.Parameters.EFFECT_MONO)){
            currentParameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
        }

        camera.setPreviewCallback(this);

        List<Camera.Size> sizes = currentParameters.getSupportedPreviewSizes();
        // Index is round(n/2), at most the last entry: with 4 supported sizes, entry 2 is used,
        // and with 1, entry 0.
        Camera.Size previewSize = sizes.get(Math.min(Math.round(sizes.size()/2f), sizes.size() - 1));
        currentParameters.setPreviewSize(previewSize.width,previewSize.height);

        // The sweep counter starts at the minimum, but the camera's compensation is not changed
        // until autoExposeNext applies a step.
        currentExposure = camera.getParameters().getMinExposureCompensation();

        // update camera with new parameters
        camera.setParameters(currentParameters);
        camera.startPreview();

        // Runs after setParameters and startPreview and reapplies the saved flash choice through
        // the same currentParameters object.
        setFlash(app.getUserPreferences().getQRFlash());

        camera.setAutoFocusMoveCallback(this);

        startAutofocus();
    }

    private void startAutofocus() {
        // Only auto and macro need an explicit autoFocus call; continuous picture reports through
        // onAutoFocusMoving, and in other modes detection comes from onPreviewFrame alone.
        if(focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
            camera.autoFocus(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // needed to complete interface contract: ignore
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceExists = false;
    }

    private void stopCamera() {
        Runnable stopTask = new Runnable() {
            @Override
            public void run() {
                releaseCamera();
            }
        };
        handler.post(stopTask);
    }

    /** Release the camera for other applications */
    protected void releaseCamera(){
        // A repeated release does nothing once camera is null; detectionQueue is reset so
        // per-frame detection starts open in the next camera session.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            detectionQueue = 0;
        }
    }

    /* store scanned tag; in single tag mode existing tags are removed first */
    protected void addTag(String tagJson) {
        // Null or blank values are ignored, so an empty QR code adds nothing.
        if (tagJson!=null && !"".equals(tagJson.trim())) {
            // use single tag mode
            if (app.getUserPreferences().singleTags() && (AppDatabase.getDb().tagDao().x_getAll().size()>0)) {
                AppDatabase.getDb().tagDao().deleteAll();
            }
            TagEntity t = QRCodeHelper.buildTag(tagJson);
            List<TagEntity> tags = new ArrayList<>();
            tags.add(t);

            // update tag DB
            AppDatabase.getDb().tagDao().insertAll(tags);

            // reset last captured media marker
            app.getInternalPreferences().resetLastMediaCaptured();

        }
    }

    private void flashOnClicked(View view) {
        Log.d(TAG,"flashOnClicked");
        setFlash(true);
    }

    private void flashOffClicked(View view) {
        Log.d(TAG,"flashOffClicked");
        setFlash(false);
    }

    /**
     * Saves the choice, shows only the button that switches to the other state, and applies the
     * flash mode at once; camera and currentParameters must already be set.
     */
    private void setFlash(boolean isOn) {
        app.getUserPreferences().setQRFlash(isOn);
        if (isOn) {
            flashOnButton.setVisibility(View.GONE);
            flashOffButton.setVisibility(View.VISIBLE);
            // A camera without a torch refuses the mode, so it is only asked for where supported.
            List<String> flashModes = currentParameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                currentParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        } else {
            flashOffButton.setVisibility(View.GONE);
            flashOnButton.setVisibility(View.VISIBLE);
            currentParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(currentParameters);
    }

    private void detectQRAndScheduleNext(byte[] data, Camera camera) {
        detectQRCode(data,camera);
        scheduleNextQRDetection();
    }

    private void detectQRCode(byte[] data, Camera camera) {
        detectionQueue++;

        // The NV21 bytes are described with the current preview size and no rotation, so the
        // 90-degree portrait display rotation does not apply to detection.
        int width=camera.getParameters().getPreviewSize().width;
        int height=camera.getParameters().getPreviewSize().height;

        // detect QR codes only
        FirebaseVisionBarcodeDetectorOptions options =
                new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                        .build();

       FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(data,
                new FirebaseVisionImageMetadata.Builder()
                        .setWidth(width)
                        .setHeight(height)
                        .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                        .setRotation(0)
                        .build());

        FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance()
                .getVisionBarcodeDetector(options);

        detector.detectInImage(image)
                .addOnSuccessListener(new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                    @Override
                    public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
                        // Each listener counts down once, matching the increment above, whether or
                        // not a code was found.
                        detectionQueue--;
                        if (barcodes.size() > 0) {
                            // Task completed successfully
                            for (FirebaseVisionBarcode barcode: barcodes) {
                                addTag(barcode.getRawValue());
                                Log.d(TAG, "QR detected: " + barcode.getRawValue());
                            }
                            // Only the first hit sets the deadline, and the onDetectQRCodeFinished
                            // call just after cannot finish yet; the activity closes when a later
                            // detection completes 200 ms or more afterwards, so further frames can
                            // still add tags.
                            if (shouldFinish == 0) {
                                shouldFinish = System.currentTimeMillis()+200; // finish 200 ms after the first detection
                            }
                            onDetectQRCodeFinished();
                        } else {
                            // no barcodes found
                            onDetectQRCodeFinished();
                        }
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                detectionQueue--;
                                onDetectQRCodeFinished();
                            }
                        });

    }

    public void scheduleNextQRDetection() {
        int i=0;
        // Waits while more than ten detections are pending, at most 101 times 50 ms (about 5 s),
        // then continues regardless; this blocks the thread that delivered the frame.
        while (detectionQueue>10&&i<=100) {
            try {
                // queue full, wait 50ms for it to empty out
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
        }

        // Below the maximum the sweep steps on; at the maximum the settings are reset and focusing
        // starts again, which can begin the next sweep.
        if (currentExposure < camera.getParameters().getMaxExposureCompensation()) {
            autoExposeNext();
        } else {
            // reset camera settings
            if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                camera.cancelAutoFocus();
            }

            // The camera's compensation goes back to 0, while currentExposure goes back to the
            // minimum for the next sweep.
            currentParameters.setExposureCompensation(0);
            currentParameters.setAutoExposureLock(false);
            currentParameters.setFocusMode(focusMode);
            // update camera with new parameters
            camera.setParameters(currentParameters);
            camera.setPreviewCallback(this);
            currentExposure = camera.getParameters().getMinExposureCompensation();

            // run more tries of autofocus
            startAutofocus();
        }
    }

    public void onDetectQRCodeFinished() {
        if (shouldFinish!=0 &&shouldFinish <= System.currentTimeMillis()) {
            finish();
        }
    }
}
