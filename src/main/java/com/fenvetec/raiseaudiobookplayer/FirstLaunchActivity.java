/*
 * Lets the user choose one or more library folders on first launch and builds the library from
 * them. Both pick buttons open a file picker from FilePickerHelper. The internal button starts at
 * the external storage root, and the SD button starts at the first storage directory found. The
 * chosen paths go to BuildLibraryAsyncTask, which rejects nested selections, registers each path
 * with LibraryBuilder and saves the accepted roots. On success it starts MediaInfoExtractorService
 * and opens ListActivity as a fresh task; otherwise an alert asks the user to pick again. The
 * click handlers, the permission callback and onStop all share filePickerDialog,
 * buildLibraryAsyncTask and progressDialog.
 */
package com.fenvetec.raiseaudiobookplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.filepicker.FilePickerHelper;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FirstLaunchActivity extends Activity {

    /**
     * Built at the end of onCreate; the build task shows it before work starts and dismisses it
     * afterwards, and onStop also dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Only the most recent build task is kept: each new selection cancels the previous one before
     * replacing it.
     */
    BuildLibraryAsyncTask buildLibraryAsyncTask;

    // UI
    Button tutorialBtn;
    Button contactBtn;
    AppCompatButton pickIntBtn;
    AppCompatButton pickSDBtn;

    // other
    FilePickerHelper filePickerHelper;
    /**
     * Holds the picker built by whichever button was pressed last, so the permission callback can
     * show it again after access is granted.
     */
    FilePickerDialog filePickerDialog;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);

        // asignments
        this.context = this;
        this.pickIntBtn = findViewById(R.id.pickInternal);
        this.pickSDBtn = findViewById(R.id.pickSDCard);
        this.tutorialBtn = findViewById(R.id.tutorialBtn);
        this.contactBtn = findViewById(R.id.contactBtn);
        TextView appTitle = findViewById(R.id.appTitle);
        // The helper both builds picker dialogs and lists the storage directories used by the SD
        // button.
        filePickerHelper = new FilePickerHelper(FirstLaunchActivity.this);

        appTitle.setText((getString(R.string.app_name) + " " +
                getString(R.string.first_launch_title)));
        // asign actions
        this.tutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstLaunchActivity.this.context,
                        TutorialActivity.class));
            }
        });

        this.contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://forms.example/contact";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        pickIntBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File externalRoot = Environment.getExternalStorageDirectory();
                // null-check: without a usable root the file picker cannot be opened.
                if (externalRoot == null || !externalRoot.exists()) {
                    ToastUtil.sendLong(context, getString(R.string.pick_folder_fatal_error));
                    // Once the root is found unusable, the button stays disabled and dimmed for
                    // the rest of this activity's life.
                    pickIntBtn.setEnabled(false);
                    pickIntBtn.setAlpha(.5f);
                    return;
                }
                String intRoot = externalRoot.getAbsolutePath();

                // An empty root path opens no picker and gives no message.
                if (!TextUtils.isEmpty(intRoot)) {
                    filePickerDialog = filePickerHelper.buildFilePicker(intRoot, new DialogSelectionListener() {
                        @Override
                        public void onSelectedFilePaths(String[] files) {
                            // The picker is dismissed before the build starts, so the progress
                            // spinner is the only dialog on screen.
                            filePickerDialog.dismiss();
                            if (buildLibraryAsyncTask != null) {
                                // A cancelled AsyncTask gets onCancelled instead of onPostExecute,
                                // so a replaced task never shows an alert or navigates.
                                buildLibraryAsyncTask.cancel(true);
                            }
                            buildLibraryAsyncTask = new BuildLibraryAsyncTask();
                            buildLibraryAsyncTask.execute(files);
                        }
                    });
                    filePickerDialog.show();
                }
            }
        });

        // The directory list is read once, in onCreate; the click listener captures this array, so
        // storage inserted later is not seen until the activity is recreated.
        final String storageDirs[] = filePickerHelper.getStorageDirectories();
        if (storageDirs == null || storageDirs.length == 0) {
            pickSDBtn.setVisibility(View.GONE);
        }
        else {
            pickSDBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With two or more directories the user is only warned; the picker still opens
                    // at index 0.
                    if (storageDirs.length >= 2) {
                        ToastUtil.sendShort(context, getString(R.string.two_sd_cards_detected));
                    }
                    // Always take the first folder
                    if (storageDirs[0] != null && !TextUtils.isEmpty(storageDirs[0])) {
                        filePickerDialog = filePickerHelper.buildFilePicker(storageDirs[0],
                                new DialogSelectionListener() {
                                    @Override
                                    public void onSelectedFilePaths(String[] files) {
                                        filePickerDialog.dismiss();
                                        if (buildLibraryAsyncTask != null) {
                                            buildLibraryAsyncTask.cancel(true);
                                        }
                                        buildLibraryAsyncTask = new BuildLibraryAsyncTask();
                                        buildLibraryAsyncTask.execute(files);
                                    }
                                });
                        filePickerDialog.show();
                    }
                }
            });
        }

        // An indeterminate spinner that a touch outside cannot close; it is only dismissed by the
        // task or by onStop.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.finding));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes the spinner and cancels the build without interrupting it;
        // because it is cancelled, its result is never shown.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (buildLibraryAsyncTask != null) {
            buildLibraryAsyncTask.cancel(false);
        }
    }

    /**
     * The single button only closes the alert; the user picks again with the buttons on this
     * screen.
     */
    private void noFilesRePickAlertShow() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getString(R.string.dialog_media_file_not_found_title));
        alertDialogBuilder.setMessage(getString(R.string.dialog_media_file_not_found_msg));

        alertDialogBuilder.setPositiveButton(
                getString(R.string.pick_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.show();
    }

    /**
     * Shown for PATH_CONFLICT; like the no-files alert, its button only closes the dialog.
     */
    private void pathsConflictRePickAlertShow() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getString(R.string.dialog_file_conflict_title));
        alertDialogBuilder.setMessage(getString(R.string.dialog_file_conflict_msg));

        alertDialogBuilder.setPositiveButton(
                getString(R.string.pick_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.show();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        switch (requestCode) {
            // The picker's own permission request is the only one handled here. On grant, the last
            // built picker, if any, is shown again. On denial, nothing is retried.
            case FilePickerDialog.EXTERNAL_READ_PERMISSION_GRANT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (filePickerDialog != null) {
                        filePickerDialog.show();
                    }
                }
                else {
                    ToastUtil.sendShort(context, getString(R.string.first_launch_file_permission_msg));
                }
        }
    }

    /**
     * Status codes returned by doInBackground and matched in onPostExecute.
     */
    private static final int PATH_CONFLICT = 0;
    private static final int NO_FILES = 1;
    private static final int SUCCESS = 2;
    /**
     * Takes the picked paths as input and returns one of the three status codes; its fields and
     * dialogs belong to the enclosing activity.
     */
    private class BuildLibraryAsyncTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner appears before any file
            // work begins.
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... paths) {
            // remove deplicates
            Set<String> selection = new HashSet<>(Arrays.asList(paths));
            // check parent-child conflict
            // ex. "00/01" and "00"
            for (String path : selection) {
                // Comparing every ordered pair takes n² steps for n selected paths; duplicates
                // were already removed by the set, so equal strings are skipped.
                for (String path2 : selection) {
                    if (!path.equals(path2)) {
                        // Both loops visit every ordered pair, so containment is found whichever
                        // path comes first. For example, "00/01" is inside "00" ("001" is not),
                        // which gives PATH_CONFLICT before anything is added.
                        if (path.startsWith(path2 + "/")) {
                            return PATH_CONFLICT;
                        }
                    }
                }
            }
            // Only paths that LibraryBuilder.addNewPath accepts are kept. For example, if three
            // folders are picked and one is rejected, two roots are saved.
            Set<String> finalPaths = new HashSet<>();
            for (String path : selection) {
                if (LibraryBuilder.addNewPath(context, path)) {
                    finalPaths.add(path);
                }
            }
            // When no path was accepted, nothing is saved and the user is asked to pick again.
            if (finalPaths.isEmpty()) {
                return NO_FILES;
            }
            // Save the root paths that were added
            DAOService.setRootPathSet(context, finalPaths);
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // The spinner is dismissed first, so the alert or the next screen is not covered by
            // it.
            progressDialog.dismiss();
            switch (status) {
                case PATH_CONFLICT:
                    // One selected path contains another selected path
                    pathsConflictRePickAlertShow();
                    break;
                case NO_FILES:
                    noFilesRePickAlertShow();
                    break;
                case SUCCESS:
                    // Media details are extracted by a separate service after the roots are saved;
                    // the list opens without waiting for it.
                    MediaInfoExtractorService.start(context);
                    // CLEAR_TASK with NEW_TASK makes ListActivity the root of a new task, so
                    // pressing back cannot return to this screen.
                    startActivity(new Intent(context, ListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
            }
        }
    }
}
