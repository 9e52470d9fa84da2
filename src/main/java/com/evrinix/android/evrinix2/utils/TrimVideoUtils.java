package com.evrinix.android.evrinix2.utils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cuts MP4 videos with mp4parser, without decoding them.
 */
public class TrimVideoUtils {

    /**
     * Writes to dst the part of src between startMs and endMs. The cut moves out to the nearest
     * sync samples, where playback can start; a video shorter than endMs comes out whole.
     */
    public static void genVideoUsingMp4Parser(File src, File dst, long startMs, long endMs) throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        double start = startMs / 1000.0;
        double end = endMs / 1000.0;
        for (Track track : movie.getTracks()) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                double[] times = sampleTimes(track);
                start = syncTime(track, times, start, false);
                end = syncTime(track, times, end, true);
                break;
            }
        }
        Movie cut = new Movie();
        for (Track track : movie.getTracks()) {
            double[] times = sampleTimes(track);
            cut.addTrack(new CroppedTrack(track, sampleAt(times, start), sampleAt(times, end)));
        }
        Container out = new DefaultMp4Builder().build(cut);
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            out.writeContainer(fos.getChannel());
        }
        for (Track track : movie.getTracks()) {
            track.close();
        }
    }

    /** Start time in seconds of each sample, and the track's duration as the last entry. */
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double[] times = new double[durations.length + 1];
        long ticks = 0;
        for (int i = 0; i < durations.length; i++) {
            ticks += durations[i];
            times[i + 1] = ticks / timescale;
        }
        return times;
    }

    /** The first sample that starts at or after time; the sample count when none does. */
    private static long sampleAt(double[] times, double time) {
        for (int i = 0; i < times.length - 1; i++) {
            if (times[i] >= time) {
                return i;
            }
        }
        return times.length - 1;
    }

    /**
     * The sync sample at or before time, or with after, the first one at or after it (the end of
     * the track when there is none).
     */
    private static double syncTime(Track track, double[] times, double time, boolean after) {
        double result = after ? times[times.length - 1] : 0;
        for (long sample : track.getSyncSamples()) {
            double syncTime = times[(int) sample - 1];
            if (!after && syncTime <= time) {
                result = syncTime;
            } else if (after && syncTime >= time) {
                return syncTime;
            }
        }
        return result;
    }
}
