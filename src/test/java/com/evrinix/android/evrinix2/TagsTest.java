/*
 * Robolectric tests of tag handling: the scanner activity is fed synthetic NV21 camera frames and
 * must store the decoded tag and close, its torch buttons must switch the camera and save a
 * preference, its preview must restart after a pause, and the shell activity's tag list must
 * delete, clear and launch scans. The helpers read the tag table back as "id:name" strings, seed
 * it with ids counted from 1, draw QR codes into frames, and reach the scanner's private camera by
 * reflection. setUpDevice, app and flushDiskIO are inherited from AppTestBase.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.db.entities.TagEntity;
import com.evrinix.android.evrinix2.ui.ShellActivity;
import com.evrinix.android.evrinix2.ui.TagScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagsTest extends AppTestBase {

    /**
     * Turns each stored tag into "id:name", in the order x_getAll gives them, so a test can
     * compare the whole table as one string such as "[2:Pallet 2, 3:Pallet 3]".
     */
    private List<String> tags() {
        List<String> names = new ArrayList<>();
        for (TagEntity tag : app.getDatabase().tagDao().x_getAll()) {
            names.add(tag.getId() + ":" + tag.getName());
        }
        return names;
    }

    private static TagEntity tag(int id, String name) {
        TagEntity tag = new TagEntity();
        tag.setId(id);
        tag.setName(name);
        return tag;
    }

    /**
     * Ids follow argument order from 1, so storeTags("A", "B") stores 1:A and 2:B.
     */
    private void storeTags(String... names) {
        List<TagEntity> tags = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            tags.add(tag(i + 1, names[i]));
        }
        app.getDatabase().tagDao().insertAll(tags);
    }

    /** A 640x480 NV21 preview frame showing the QR code of text, or a blank one. */
    private static byte[] frame(String text) throws Exception {
        int width = 640;
        int height = 480;
        // NV21 holds a full-size luma plane and then a half-height interleaved chroma plane, so
        // 640 × 480 × 3 / 2 = 460800 bytes; only the luma plane is drawn on below.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // The 300×300 code is centred in the luma plane: (640 − 300) / 2 = 170 across
                    // and (480 − 300) / 2 = 90 down. Dark modules become 0, light ones 255, on a
                    // 200 background.
                    nv21[(y + 90) * width + x + 170] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }

    /** Opens the scanner and creates its preview surface, as the device would. */
    private TagScanActivity openScanner() throws Exception {
        // setup() runs the activity through create, start and resume before the camera is read.
        TagScanActivity scan = Robolectric.buildActivity(TagScanActivity.class).setup().get();
        Camera camera = camera(scan);
        Camera.Parameters parameters = camera.getParameters();
        // These supported-value keys make the camera report a mono effect and a torch flash mode.
        parameters.set("effect-values", "none,mono");
        parameters.set("flash-mode-values", "off,torch");
        camera.setParameters(parameters);
        SurfaceView preview = scan.findViewById(R.id.camera_preview);
        // The test calls the surface callback itself, which is what starts the preview.
        scan.surfaceCreated(preview.getHolder());
        return scan;
    }

    /** The camera the scanner opened. */
    private static Camera camera(TagScanActivity scan) throws Exception {
        // Depends on TagScanActivity keeping a field named exactly "camera"; renaming it makes
        // every test here fail with NoSuchFieldException.
        java.lang.reflect.Field field = TagScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scan);
    }

    @Test
    public void scanningAQrCodeStoresItsTagAndCloses() throws Exception {
        setUpDevice("Personal");
        // With pref_single_tags on, a scanned tag replaces the stored ones, which is why 1:Old tag
        // disappears below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_single_tags", true).apply();
        storeTags("Old tag");
        TagScanActivity scan = openScanner();

        // A blank frame must leave the table unchanged; idling the main looper runs any work the
        // frame posted before the table is read.
        shadowOf(camera(scan)).invokePreviewCallback(frame(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1:Old tag]", tags().toString());

        shadowOf(camera(scan)).invokePreviewCallback(frame("{\"id\": 77, \"name\": \"Pallet 77\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[77:Pallet 77]", tags().toString());
        // The scanner does not close on the frame that stored the tag; it is expected to close on
        // a later frame, after the 250 ms the test waits.
        assertFalse(scan.isFinishing());
        Thread.sleep(250);
        shadowOf(camera(scan)).invokePreviewCallback(frame(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void flashButtonsSwitchTheTorchAndAreRemembered() throws Exception {
        setUpDevice("Personal");
        TagScanActivity scan = openScanner();
        scan.findViewById(R.id.flashOnButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scan).getParameters().getFlashMode());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.flashOffButton).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.flashOnButton).getVisibility());
        assertTrue(app.getUserPreferences().getQRFlash());

        scan.findViewById(R.id.flashOffButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(scan).getParameters().getFlashMode());
        assertFalse(app.getUserPreferences().getQRFlash());
    }

    @Test
    public void aCameraWithOneSizeNoEffectsAndNoTorchPreviewsAgainAfterAPause() throws Exception {
        setUpDevice("Personal");
        ActivityController<TagScanActivity> controller = Robolectric.buildActivity(TagScanActivity.class).setup();
        TagScanActivity scan = controller.get();
        Camera.Parameters parameters = camera(scan).getParameters();
        parameters.set("preview-size-values", "640x480");
        camera(scan).setParameters(parameters);
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.camera_preview)).getHolder());
        assertTrue(shadowOf(camera(scan)).isPreviewing());
        scan.findViewById(R.id.flashOnButton).performClick();
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(camera(scan).getParameters().getFlashMode()));

        // a dialog over the screen pauses it but leaves the preview surface
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        assertTrue(shadowOf(camera(scan)).isPreviewing());
    }

    @Test
    public void tagListDeletesOneClearsAllAndScans() throws Exception {
        setUpDevice("Personal");
        storeTags("Pallet 1", "Pallet 2", "Pallet 3");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_launch_camera_after_scan", true).apply();
        ShellActivity shell = Robolectric.buildActivity(ShellActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = shell.findViewById(R.id.tags_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Pallet 1", ((TextView) list.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());
        // a second tap while the row goes away does nothing more
        View clear = list.getChildAt(0).findViewById(R.id.clear_tag);
        clear.performClick();
        clear.performClick();
        // Waits for the background delete before the table and adapter are checked.
        flushDiskIO();
        assertEquals("[2:Pallet 2, 3:Pallet 3]", tags().toString());
        assertEquals(2, list.getAdapter().getItemCount());

        shell.findViewById(R.id.scan_button).performClick();
        Intent scan = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(TagScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scan button stays disabled until the result comes back, which prevents a second
        // scanner from being launched.
        assertFalse(shell.findViewById(R.id.scan_button).isEnabled());
        // the scan screen stored a tag before it closed
        app.getDatabase().tagDao().insertAll(java.util.Collections.singletonList(tag(9, "Pallet 9")));
        shadowOf(shell).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(shell.findViewById(R.id.scan_button).isEnabled());
        assertEquals(3, list.getAdapter().getItemCount());
        // pref_launch_camera_after_scan makes the returned result also start the still-image
        // camera; that start is recorded on the application's shadow.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());

        shell.findViewById(R.id.clear_tags_button).performClick();
        // Clearing every tag empties both the table and the adapter, and disables the clear button
        // while nothing is left to clear.
        assertEquals("[]", tags().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(shell.findViewById(R.id.clear_tags_button).isEnabled());
    }
}
