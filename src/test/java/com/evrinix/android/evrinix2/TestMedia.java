/*
 * Builds test media on disk rather than shipping files: a JPEG of a dark oval on orange, and an
 * MP4 whose single video track comes from FrameTrack, written by mp4parser's DefaultMp4Builder.
 * seconds reads an MP4 back with MovieCreator and divides the first track's duration by its
 * timescale, so a test can check a length it wrote or that the app produced.
 */
package com.evrinix.android.evrinix2;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** Photos and videos for the tests, made here rather than stored. */
final class TestMedia {

    static void jpeg(File file, int width, int height) throws IOException {
        // getParentFile is null for a bare file name, so callers must pass a path with a folder.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        // The oval is half the image in each direction and centred, starting at a quarter of the
        // width and height.
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }

    /** An MP4 of the given length: 10 frames a second, a sync frame every second. */
    static void mp4(File file, int seconds) throws IOException {
        Movie movie = new Movie();
        // Ten frames per second of length, so 0 seconds gives a track with no samples.
        movie.addTrack(new FrameTrack(seconds * 10));
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
    }

    /** The length of an MP4 in seconds. */
    static double seconds(File file) throws IOException {
        Track track = MovieCreator.build(file.getAbsolutePath()).getTracks().get(0);
        // Only the first track is read. For a file from mp4, 3 seconds gives 30 × 100 = 3000
        // ticks, and 3000 / 1000 = 3.0.
        return track.getDuration() / (double) track.getTrackMetaData().getTimescale();
    }

    /**
     * A video track of tiny fixed samples; only its timing, sync points and sizes shape the file.
     */
    private static class FrameTrack extends AbstractTrack {
        private final int frames;
        private final TrackMetaData metaData = new TrackMetaData();

        FrameTrack(int frames) {
            super("frames");
            this.frames = frames;
            // 1000 ticks a second, so each sample's 100 ticks last 0.1 s.
            metaData.setTimescale(1000);
            metaData.setWidth(320);
            metaData.setHeight(240);
            metaData.setLanguage("eng");
            metaData.setCreationTime(new Date(System.currentTimeMillis() - 60000));
            metaData.setModificationTime(new Date());
        }

        public SampleDescriptionBox getSampleDescriptionBox() {
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setWidth(320);
            entry.setHeight(240);
            entry.setDataReferenceIndex(1);
            entry.setDepth(24);
            entry.setFrameCount(1);
            entry.setHorizresolution(72);
            entry.setVertresolution(72);
            SampleDescriptionBox box = new SampleDescriptionBox();
            box.addBox(entry);
            return box;
        }

        public long[] getSampleDurations() {
            long[] durations = new long[frames];
            Arrays.fill(durations, 100);
            return durations;
        }

        public long[] getSyncSamples() {
            // Sync sample numbers are 1-based, one at the start of every ten frames, and the array
            // size rounds up: 25 frames give (25 + 9) / 10 = 3 entries, namely 1, 11 and 21.
            long[] sync = new long[(frames + 9) / 10];
            for (int i = 0; i < sync.length; i++) {
                sync[i] = i * 10L + 1;
            }
            return sync;
        }

        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        public String getHandler() {
            return "vide";
        }

        public List<Sample> getSamples() {
            List<Sample> samples = new ArrayList<>();
            for (int i = 0; i < frames; i++) {
                // Each sample is 8 bytes, a 4-byte length of 4 followed by 4 bytes whose last is
                // the frame index, which wraps once it passes 127.
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 4, 1, 2, 3, (byte) i})));
            }
            return samples;
        }

        /**
         * No resources are held, so there is nothing to release.
         */
        public void close() {
        }
    }
}
