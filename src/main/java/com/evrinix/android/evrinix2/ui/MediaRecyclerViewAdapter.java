/*
 * Lists photos and videos from a set of root paths in a RecyclerView. Each path is followed by its
 * media files, and a path that is a directory shows as a header row. The list starts empty.
 * updateFileList runs an UpdateView background task that walks the paths, sorts each path's files
 * newest first, then swaps the result into mFiles on the main thread and refreshes the whole list.
 * onBindViewHolder tells a header from a card by whether the File is a directory, and fills each
 * card from that file's JSON metadata and the current location's settings. A card opens its file
 * in an external viewer when clicked, or deletes the file after a confirmation dialog.
 */
package com.evrinix.android.evrinix2.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.LocationEntity;
import com.evrinix.android.evrinix2.utils.Crash;
import com.evrinix.android.evrinix2.utils.FileUtils;
import com.evrinix.android.evrinix2.utils.Metadata;
import com.evrinix.android.evrinix2.utils.UploadStatDisplay;
import com.evrinix.android.evrinix2.utils.WorkerUtils;
import com.evrinix.android.evrinix2.utils.aws.S3Transfer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRecyclerViewAdapter extends RecyclerView.Adapter<MediaRecyclerViewAdapter.ViewHolder> implements UploadStatDisplay {

    private static final String TAG = "MediaRecyclerView";

    /**
     * Root paths in display order; UpdateView reads them on every reload, so a header and its
     * files appear in this order.
     */
    private final List<String> mPaths;
    /**
     * Flattened rows of headers and files, replaced whole by each reload; it stays empty, so
     * getItemCount is 0, until the first UpdateView finishes.
     */
    private List<File> mFiles;
    private final FragmentActivity context;
    /**
     * May be null when no stored location matches the preference id; every use below checks for
     * null first.
     */
    private final LocationEntity location;
    private Evrinix2 app;
    /**
     * Upload-view mode: headers show the folder name in upper case, rows get the retry button, and
     * bound files record a transferId.
     */
    private final boolean showProgress;
    private TransferUtility transferUtility;
    private UpdateView updateViewAsync;


    /**
     * The location is read once here, so a later change of the chosen location is not seen by this
     * adapter.
     */
    MediaRecyclerViewAdapter(List<String> mPaths, FragmentActivity context, boolean showProgress) {
        app = (Evrinix2) context.getApplicationContext();
        location = app.getDatabase().locationDao().x_findById(app.getUserPreferences().getLocationId());
        this.showProgress = showProgress;
        this.context = context;
        this.mPaths = mPaths;
        mFiles = new ArrayList<>();
        if (transferUtility == null) {
            transferUtility = S3Transfer.getTransferUtility(context);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_media, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final File file = mFiles.get(position);
        holder.mFile = file;

        if (file.isDirectory()) {
            String headerText = null;
            if (!showProgress) {
                // we are not showing the Uploads fragment; parse out the date and display as the header
                String dateString = file.getName();
                String pattern = "E MMM dd";
                SimpleDateFormat dateFormatTimeStampDisplay = new SimpleDateFormat(pattern, Locale.getDefault());
                Date parsedDate = null;
                try {
                    // Folder names are expected as yyyy-MM-dd and are re-shown in the shorter "E
                    // MMM dd" form in the default locale.
                    parsedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(file.getName());
                    if (parsedDate == null) {
                        parsedDate = new Date();
                    }
                    dateString = dateFormatTimeStampDisplay.format(parsedDate);
                } catch (ParseException e) {
                    // On a parse failure the header keeps the raw folder name.
                    Crash.report(e);
                }
                // The count is every direct entry of the directory, unfiltered; requireNonNull
                // throws if listFiles returns null. A folder holding four entries shows "<day>
                // (4)".
                headerText = String.format(Locale.getDefault(), "%s (%d)", dateString, Objects.requireNonNull(file.listFiles()).length);
            } else {
                // In upload mode the folder name is shown upper-cased without a count.
                headerText = String.format(Locale.getDefault(), "%s", file.getName().toUpperCase());
            }
            holder.card.setVisibility(View.GONE);
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(headerText);
            // Header rows carry no file, so the click and delete handlers ignore them.
            holder.mFile = null;

        } else {
            holder.header.setVisibility(View.GONE);
            holder.card.setVisibility(View.VISIBLE);
            // Types other than PHOTO or VIDEO leave whatever icon the recycled row last showed.
            Metadata.MediaType mediaType = Metadata.getMediaType(file);
            if (mediaType == Metadata.MediaType.PHOTO) {
                holder.mediaTypeIcon.setImageResource(R.drawable.x_photo_camera_white);
            } else if (mediaType == Metadata.MediaType.VIDEO) {
                holder.mediaTypeIcon.setImageResource(R.drawable.x_videocam_white);
            }
            // Glide is tied to the application context, caches the decoded resource on disk, and
            // waits for the thumbnail view to be laid out before sizing the load.
            Glide
                    .with(context.getApplicationContext())
                    .load(Uri.fromFile(file))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail)
                    .waitForLayout();
            JSONObject jsonMetadata = app.getMetadata().getJSONMetadata(file);

            // The modification time is the default; a created-at value in the metadata replaces
            // it, and a parse failure keeps the modification time.
            Date photoDateToDisplay = new Date(file.lastModified());
            try {
                if (jsonMetadata.has(Metadata.HEADER_CREATED_AT)) {
                    photoDateToDisplay = Metadata.SERVER_DATE_FORMAT.parse(jsonMetadata.get(Metadata.HEADER_CREATED_AT).toString());
                }
            } catch (ParseException | JSONException e) {
                Crash.report(e);
            }
            if (photoDateToDisplay == null) {
                photoDateToDisplay = new Date();
            }

            String labelNames = null;
            // A recycled row keeps no labels or tags of the file it showed before.
            holder.labelText.setText("");
            holder.tagText.setText("");
            try {
                if (jsonMetadata.has(Metadata.HEADER_LABEL_NAMES)) {
                    labelNames = jsonMetadata.get(Metadata.HEADER_LABEL_NAMES).toString();
                    // Comma lists gain a space for display, so "a,b" becomes "a, b".
                    holder.labelText.setText(labelNames.replace(",", ", "));
                }
                if (jsonMetadata.has(Metadata.HEADER_TAGS)) {
                    holder.tagText.setText(jsonMetadata.get(Metadata.HEADER_TAGS).toString().replace(",", ", "));
                }
            } catch (JSONException e) {
                Crash.report(e);
            }

            if (mediaType == Metadata.MediaType.PHOTO) {
                try {
                    String megapixels = null;
                    if (jsonMetadata.has(Metadata.HEADER_MEGAPIXELS)) {
                        megapixels = jsonMetadata.getString(Metadata.HEADER_MEGAPIXELS);
                    }
                    Double photoResolution = megapixels != null ? Double.valueOf(megapixels) : null;
                    Integer serverResolution = location != null ? location.photoResolution() : null;

                    // if the image is a thumb, do we put thumbnail on the display
                    if (file.getName().startsWith("thumb-")) {
                        // A file named, for example, "thumb-1.jpg" is marked as a thumbnail.
                        holder.qualityText.setText(R.string.thumbnail);
                        holder.qualityText.setVisibility(View.VISIBLE);
                    } else {
                        // Hidden explicitly so a recycled row does not keep the thumbnail label
                        // from a previous file.
                        holder.qualityText.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    Crash.report(e);
                    // A malformed metadata entry hides the label instead of leaving stale text.
                    holder.qualityText.setVisibility(View.GONE);
                }
            } else {
                holder.qualityText.setVisibility(View.GONE);
            }

            // Time of day in 12-hour form with seconds; the date goes in a separate view below.
            SimpleDateFormat dateFormatTimeDisplay = new SimpleDateFormat("h:mm:ss a", Locale.getDefault());

            holder.takenTime.setText(dateFormatTimeDisplay.format(photoDateToDisplay));

            SimpleDateFormat dateFormatTimeStampDisplay = new SimpleDateFormat("E MMM dd, yyyy", Locale.getDefault());

            holder.takenDate.setText(dateFormatTimeStampDisplay.format(photoDateToDisplay));
            if (showProgress) {
                // The transfer id is simply the file name.
                holder.transferId = getTransferId(file);
            }

        }

    }


    /**
     * A call made while a reload is running is dropped rather than queued; a finished or
     * never-started task is replaced by a fresh one.
     */
    public void updateFileList() {
        if ((updateViewAsync == null) || (updateViewAsync.getStatus() != AsyncTask.Status.RUNNING)) {
            updateViewAsync = new UpdateView(mPaths);
            updateViewAsync.execute();
        }
    }

    /**
     * Null in gives null out; otherwise the bare file name.
     */
    private String getTransferId(File file) {
        if (file == null) {
            return null;
        }
        return file.getName();
    }


    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    @Override
    public void updateUploaded() {
        // A finished upload reloads the list from disk, so uploaded files that were removed from
        // the paths drop out.
        updateFileList();
    }

    @Override
    public void updateUploadProgress(String id, int percentDone) {

    }

    @Override
    public void updateWaiting() {

    }

    /**
     * Holds one row's views; the same layout serves both header and card rows, and binding
     * switches which part is visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final CardView card;
        final TextView qualityText;
        final ImageView mediaTypeIcon;
        final ImageView thumbnail;
        final TextView takenTime;
        final TextView takenDate;
        final TextView labelText;
        final TextView tagText;
        public final ProgressBar progressBar;
        final TextView header;
        final Button delete;
        final Button retryUpload;
        File mFile;
        public String transferId;
        private final View.OnClickListener itemOnClickListener = new ItemOnClickListener();

        ViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.media_card);
            qualityText = view.findViewById(R.id.upload_quality);
            mediaTypeIcon = view.findViewById(R.id.media_type_icon);
            thumbnail = view.findViewById(R.id.thumbnail);
            takenTime = view.findViewById(R.id.taken_time);
            takenDate = view.findViewById(R.id.taken_date);
            labelText = view.findViewById(R.id.labels);
            tagText = view.findViewById(R.id.tags);
            progressBar = view.findViewById(R.id.download_progress);
            // Starts hidden and nothing in this adapter makes it visible.
            progressBar.setVisibility(View.GONE);
            header = view.findViewById(R.id.header);
            delete = view.findViewById(R.id.delete);
            retryUpload = view.findViewById(R.id.retryUpload);

            header.setVisibility(View.GONE);

            // Clicks on the whole row open the bound file; the listener finds the holder again
            // from the clicked view.
            view.setOnClickListener(new ItemOnClickListener());
            delete.setOnClickListener(v -> {
                Log.d(TAG, "Delete clicked");
                deleteMedia(v);
            });
            // Only upload mode shows retry, which restarts all workers rather than re-queueing the
            // one file.
            if (showProgress) {
                retryUpload.setVisibility(View.VISIBLE);
                retryUpload.setOnClickListener(view1 -> {
                    WorkerUtils.startAllWorkers(app.getApplicationContext());
                });
            }
            // Without a location, labels and tags stay visible.
            if (location == null) {
                return;
            }
            // Visibility is set once per holder and onBindViewHolder never changes it, so hidden
            // fields stay hidden for every file bound later.
            if (!location.usesLabels()) {
                labelText.setVisibility(View.GONE);
            }
            if (!location.usesTags()) {
                tagText.setVisibility(View.GONE);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + takenTime.getText() + "'";
        }


        /**
         * Opens the clicked media file in an external viewer.
         */
        private class ItemOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The clicked view must be a direct child of the RecyclerView for this lookup.
                ViewHolder holder = (ViewHolder) ((RecyclerView) v.getParent()).getChildViewHolder(v);
                // Nothing opens for header rows, for files deleted since binding, or for
                // directories.
                if (holder.mFile == null || !holder.mFile.exists() || holder.mFile.isDirectory()) {
                    return;
                }

                Intent intent = new Intent();
                // Lets the receiving viewer read the content URI without holding file permissions.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(Intent.ACTION_VIEW);

                // Anything not detected as video is sent as an image.
                String mime = "image/*";
                if (Metadata.getMediaType(mFile) == Metadata.MediaType.VIDEO) {
                    mime = "video/*";
                }
                // getUriForFile needs this authority to match a FileProvider declared in the
                // manifest whose paths cover the file, or it throws.
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.evrinix.android.evrinix2.fileprovider", holder.mFile), mime);
                // Skipping the start when no app can view the type avoids an
                // ActivityNotFoundException.
                if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        }


        /**
         * Deletion only happens on YES; NO closes the dialog with no change.
         */
        private void deleteMedia(View view) {
            DialogInterface.OnClickListener confirmClickListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (mFile != null && mFile.exists() && !mFile.isDirectory()) {
                            // The file is removed from disk first; the row is removed only if the
                            // holder still has a position.
                            mFile.delete();
                            // No position when the list was reloaded while the dialog was open.
                            int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                mFiles.remove(position);
                                notifyItemRemoved(position);
                                // Rows after the removed one are rebound so their positions match
                                // the shortened list.
                                notifyItemRangeChanged(position, mFiles.size());
                            }
                            // Stats are refreshed whether or not the row could be removed.
                            app.getInternalPreferences().refreshStats();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            };

            // Only the word in the prompt changes; any non-video counts as a photo.
            String mediaName = "photo";
            if (Metadata.getMediaType(mFile) == Metadata.MediaType.VIDEO) {
                mediaName = "video";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setMessage("Are you sure you want to delete this " + mediaName + "?").setPositiveButton("YES", confirmClickListener)
                    .setNegativeButton("NO", confirmClickListener).show();
        }

    }

    /**
     * Builds the full row list off the main thread and publishes it on the main thread, so mFiles
     * and the notify calls stay in step.
     */
    private class UpdateView extends AsyncTask<Void, Void, List<File>> {

        final List<String> paths;

        UpdateView(List<String> paths) {
            this.paths = paths;
        }

        @Override
        protected List<File> doInBackground(Void... voids) {
            List<File> list = new ArrayList<>();
            // The path itself is added before its files so that it becomes the header row for
            // them.
            for (String path : mPaths) {
                list.add(new File(path));
                List<File> files = FileUtils.walk(new File(path), FileUtils.photoOrVideoFilter);
                // The comparator compares the second file's date to the first, giving newest
                // first: A at 10:00 and B at 11:00 yields a positive result, so B comes before A.
                Collections.sort(files, (file1, file2) -> {
                    Date date1 = getDateForFile(file2);
                    Date date2 = getDateForFile(file1);
                    return (date1.compareTo(date2));
                });
                list.addAll(files);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<File> result) {
            // The old list is replaced whole, so a full refresh is needed instead of item-level
            // notifications.
            mFiles = result;
            notifyDataSetChanged();
        }

    }

    /**
     * Sort key for a file: the created-at value from its metadata when that value parses,
     * otherwise its modification time, and the current time if the result is null.
     */
    private Date getDateForFile(File file) {
        JSONObject jsonMetadata = app.getMetadata().getJSONMetadata(file);
        Date date = new Date(file.lastModified());
        String jsonCreatedAt = null;
        if (jsonMetadata != null && jsonMetadata.has(Metadata.HEADER_CREATED_AT)) {
            try {
                jsonCreatedAt = jsonMetadata.get(Metadata.HEADER_CREATED_AT).toString();
                if (jsonCreatedAt != null) {
                    // A value of ten characters or fewer keeps the modification time instead of
                    // being parsed.
                    if (jsonCreatedAt.length() > 10) {
                        date = Metadata.SERVER_DATE_FORMAT.parse(jsonCreatedAt);
                    }
                }
            } catch (JSONException | ParseException e) {
                Crash.report(e);
            } catch (NullPointerException e) {
                Crash.reportWithMessage(e, "The following error can occur if something in the jsonMetaData is null or the created_at value is weirdly formed. jsonCreatedAt: " +
                                            jsonCreatedAt + "; Locale.getDefault(): " + Locale.getDefault());
            }
        }
        if (date == null) {
            date = new Date();
        }
        return date;
    }


}
