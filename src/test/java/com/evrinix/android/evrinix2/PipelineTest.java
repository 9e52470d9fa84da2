/*
 * Runs the media workers end to end, with Robolectric's native graphics, a faked Wi-Fi connection
 * and the test server's bucket. Each test checks which folder each file ends in and what was
 * uploaded. Files move from the found, processing, tagged or processed folders to a per-day
 * uploaded folder, and unreadable ones go to a corrupt folder. A test starts a worker, calls
 * meetUploadConstraints and then polls with waitFor until the expected number of files or keys
 * appears.
 */
package com.evrinix.android.evrinix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrinix.android.evrinix2.db.entities.MediaEntity;
import com.evrinix.android.evrinix2.models.MediaInterface.StatusType;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.WorkerUtils;
import com.evrinix.android.evrinix2.utils.aws.S3Transfer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PipelineTest extends AppTestBase {
    /**
     * Computed once when the class loads. Files are back-dated to this time, and the key test
     * compares its prefix against it.
     */
    private static final long A_MINUTE_AGO = System.currentTimeMillis() - 60000;

    /**
     * Sets a connected Wi-Fi network on the shadow connectivity manager without broadcasting the
     * change.
     */
    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        // Lists the object files under the bucket's key prefix, skipping the .meta files stored
        // beside them. When the folder is missing, listFiles returns null and the list stays
        // empty.
        File[] files = server.object(S3Transfer.BUCKET, "evrinix2").listFiles((dir, name) -> !name.endsWith(".meta"));
        if (files != null) {
            for (File file : files) {
                keys.add(file.getName());
            }
        }
        Collections.sort(keys);
        return keys;
    }

    private File uploadedToday() {
        // Uploaded files are grouped into a folder per local day, named yyyy-MM-dd.
        return new File(app.getUtil().getUploadedFolder(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    @Test
    public void photoAndVideoInFoundAreTaggedResizedTrimmedAndUploaded() throws Exception {
        setUpDevice("Personal");
        wifi();
        // The millisecond time and -- at the front of the name reappear in every upload key made
        // from the file.
        File photo = new File(app.getUtil().getFoundFolder(), "1700000000000--IMG_1.jpg");
        TestMedia.jpeg(photo, 2400, 1800);
        File video = new File(app.getUtil().getFoundFolder(), "1700000000000--VID_1.mp4");
        TestMedia.mp4(video, 30);
        assertTrue(photo.setLastModified(A_MINUTE_AGO) && video.setLastModified(A_MINUTE_AGO));
        // A FOUND row for the photo lets the test see its status move on to FULL_SIZE_UPLOADED.
        MediaEntity row = new MediaEntity();
        row.setMediaStoreUri("content://media/external/images/media/1");
        row.setAppPath(photo.getName());
        row.setStatus(StatusType.FOUND);
        app.getDatabase().mediaDao().insertAll(Collections.singletonList(row));

        WorkerUtils.startFoundMediaWorker(app);
        meetUploadConstraints();
        // Three files are expected: two sizes of the photo and the trimmed video.
        waitFor(() -> FileUtils.getNumFilesInFolder(uploadedToday()) == 3);

        List<String> keys = keys();
        assertEquals(keys.toString(), 3, keys.size());
        // A key holds a millisecond timestamp, location 10, camera 101, the file's time prefix,
        // the name with its dot turned into an underscore, and a megapixel figure. The resized
        // photo, for example, ends in IMG_1_jpg--2.0.jpg.
        String prefix = "\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}--10--101--1700000000000--";
        // The keys share one prefix pattern, and sorting puts 1.0 before 2.0 and IMG before VID.
        // Index 0 is therefore the smaller image, 1 the resized one and 2 the video.
        assertTrue(keys.get(0), keys.get(0).matches(prefix + "IMG_1_jpg--1\\.0\\.jpg"));
        assertTrue(keys.get(1), keys.get(1).matches(prefix + "IMG_1_jpg--2\\.0\\.jpg"));
        assertTrue(keys.get(2), keys.get(2).matches(prefix + "VID_1_mp4--0\\.0\\.mp4"));

        BufferedImage thumbnail = ImageIO.read(server.object(S3Transfer.BUCKET, "evrinix2/" + keys.get(0)));
        BufferedImage resized = ImageIO.read(server.object(S3Transfer.BUCKET, "evrinix2/" + keys.get(1)));
        // The 2400x1800 source holds 4,320,000 pixels. The two uploads are capped at 1 and 2
        // million pixels, and the larger must stay wider than 1500.
        assertTrue(thumbnail.getWidth() * thumbnail.getHeight() <= 1000000);
        assertTrue(resized.getWidth() * resized.getHeight() <= 2000000 && resized.getWidth() > 1500);
        // The 30 second video must upload as 15 seconds, within 0.01.
        assertEquals(15.0, TestMedia.seconds(server.object(S3Transfer.BUCKET, "evrinix2/" + keys.get(2))), 0.01);

        Properties photoMeta = server.metadata(S3Transfer.BUCKET, "evrinix2/" + keys.get(1));
        assertEquals("10", photoMeta.getProperty("location_id"));
        assertEquals("101", photoMeta.getProperty("camera_id"));
        assertEquals("Photo", photoMeta.getProperty("upload_type"));
        assertEquals("2.0", photoMeta.getProperty("megapixels"));
        assertEquals("Video", server.metadata(S3Transfer.BUCKET, "evrinix2/" + keys.get(2)).getProperty("upload_type"));

        assertEquals(StatusType.FULL_SIZE_UPLOADED, app.getDatabase().mediaDao().x_findByAppPath(photo.getName()).getStatus());
        assertEquals(2, app.getInternalPreferences().getUploadedToday());
        // Nothing may be left waiting once every file is uploaded.
        assertEquals(0, FileUtils.getNumFilesInFolder(new File(app.getUtil().getWaitingFolder())));
    }

    @Test
    public void interruptedProcessingIsResumedAndBrokenFilesGoToCorrupt() throws Exception {
        setUpDevice("Personal");
        wifi();
        // A file left in the processing folder, with its metadata already applied, must still end
        // in today's uploaded folder.
        File stuck = new File(app.getUtil().getProcessingFolder(), "IMG_4.jpg");
        TestMedia.jpeg(stuck, 400, 300);
        assertTrue(stuck.setLastModified(A_MINUTE_AGO));
        assertTrue(app.getMetadata().applyMetadata(stuck));
        File broken = new File(app.getUtil().getTaggedFolder(), "IMG_5.jpg");
        // One hundred zero bytes cannot be read as a JPEG, so this file must be moved to the
        // corrupt folder rather than uploaded.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(broken)) {
            out.write(new byte[100]);
        }

        WorkerUtils.startResizeMediaWorker(app);
        meetUploadConstraints();
        waitFor(() -> FileUtils.getNumFilesInFolder(uploadedToday()) == 2);
        assertTrue(new File(uploadedToday(), "IMG_4.jpg").exists());
        assertTrue(new File(app.getUtil().getCorruptFolder(), "IMG_5.jpg").exists());
        assertEquals(0, FileUtils.getNumFilesInFolder(new File(app.getUtil().getWaitingFolder())));
    }

    @Test
    public void photoWithoutACreationTimeIsKeyedByItsFileTime() throws Exception {
        setUpDevice("Personal");
        // a device language that writes its own digits
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        wifi();
        File photo = new File(app.getUtil().getProcessedFolder(), "IMG_8.jpg");
        TestMedia.jpeg(photo, 400, 300);
        assertTrue(photo.setLastModified(A_MINUTE_AGO));
        // The metadata has no creation time, so the key must fall back to the file's last-modified
        // time, a minute ago.
        try (java.io.FileWriter metadata = new java.io.FileWriter(new File(app.getUtil().getMetadataFolder(), "IMG_8.json"))) {
            metadata.write("{\"location_id\": \"10\", \"camera_id\": \"101\", \"megapixels\": \"0.0\"}");
        }

        WorkerUtils.startUploadMediaWorker(app);
        meetUploadConstraints();
        waitFor(() -> keys().size() == 1);
        // The prefix is compared with a Locale.US format, so the key must use ASCII digits even
        // under the Arabic default locale.
        assertTrue(keys().get(0), keys().get(0).startsWith(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date(A_MINUTE_AGO))));
    }

    @Test
    public void mediaWaitsInFoundUntilALocationIsChosen() throws Exception {
        setUpDevice("Personal");
        // Location 0 means none is chosen. The worker must leave the photo in found, count it as
        // waiting and record location 0 in its metadata.
        app.getUserPreferences().setLocationId(0);
        File photo = new File(app.getUtil().getFoundFolder(), "IMG_2.jpg");
        TestMedia.jpeg(photo, 400, 300);

        WorkerUtils.startFoundMediaWorker(app);
        assertTrue(photo.exists());
        assertEquals(1, FileUtils.getNumFilesInFolder(new File(app.getUtil().getWaitingFolder())));
        assertEquals("0", app.getMetadata().getJSONMetadata(photo).getString("location_id"));
    }

    @Test
    public void failedUploadGoesBackToProcessed() throws Exception {
        setUpDevice("Personal");
        wifi();
        // With the server stopped the upload fails. The photo and its thumb- copy must go back to
        // processed, with nothing left in uploading.
        server.stop();
        File photo = new File(app.getUtil().getFoundFolder(), "IMG_3.jpg");
        TestMedia.jpeg(photo, 400, 300);
        assertTrue(photo.setLastModified(A_MINUTE_AGO));

        WorkerUtils.startFoundMediaWorker(app);
        meetUploadConstraints();
        File processed = new File(app.getUtil().getProcessedFolder());
        waitFor(() -> FileUtils.getNumFilesInFolder(processed) == 2);
        assertTrue(new File(processed, "IMG_3.jpg").exists());
        assertTrue(new File(processed, "thumb-IMG_3.jpg").exists());
        assertEquals(0, FileUtils.getNumFilesInFolder(new File(app.getUtil().getUploadingFolder())));
    }

    @Test
    public void freeSpaceWorkerRemovesOldUploadsWithTheirMetadata() throws Exception {
        setUpDevice("Personal");
        // 8 × 24 × 60 × 60 × 1000 is 691,200,000 ms, eight days back from now.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        File oldDay = new File(app.getUtil().getUploadedFolder(), new SimpleDateFormat("yyyy-MM-dd").format(new Date(eightDaysAgo)));
        assertTrue(oldDay.mkdirs() && uploadedToday().mkdirs());
        File old = new File(oldDay, "IMG_OLD.jpg");
        File recent = new File(uploadedToday(), "IMG_NEW.jpg");
        for (File file : new File[]{old, recent}) {
            TestMedia.jpeg(file, 40, 30);
            // setImported writes a JSON file for each photo in the metadata folder, named after
            // the photo with a .json ending.
            app.getMetadata().setImported(file);
        }
        // Only the old file is back-dated, while its folder name already places it eight days
        // back.
        assertTrue(old.setLastModified(eightDaysAgo));
        File oldMetadata = new File(app.getUtil().getMetadataFolder(), "IMG_OLD.json");
        assertTrue(oldMetadata.exists());

        WorkerUtils.startManageFreeSpaceWorker(app);
        // The old file, its JSON and its now-empty day folder must all be removed, while today's
        // file and its JSON stay.
        assertTrue(!old.exists() && !oldMetadata.exists() && !oldDay.exists());
        assertTrue(recent.exists() && new File(app.getUtil().getMetadataFolder(), "IMG_NEW.json").exists());
    }
}
