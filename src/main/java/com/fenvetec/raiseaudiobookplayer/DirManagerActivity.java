/*
 * Manages the set of root folders the audiobook library is built from. The user picks folders
 * through a file picker, starting from primary external storage or the first detected SD card.
 * AddBuildLibraryAsyncTask rejects picks that duplicate or nest with stored roots, adds each
 * remaining path through LibraryBuilder and saves the ones that succeed. On success it starts
 * MediaInfoExtractorService and returns to ListActivity. The list shows the stored roots through
 * RootFolderAdapter, whose close button removes a root with its books, and the refresh and reset
 * buttons update or rebuild the library from the stored roots.
 */
package com.fenvetec.raiseaudiobookplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.StopPlaybackService;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.builder.LibraryBuilder;
import com.fenvetec.raiseaudiobookplayer.services.builder.MediaInfoExtractorService;
import com.fenvetec.raiseaudiobookplayer.services.filepicker.FilePickerHelper;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DirManagerActivity extends Activity {
    private static final String TAG = DirManagerActivity.class.getName();
    /**
     * Set to this activity in onCreate, then used by every listener, dialog and
     * AddBuildLibraryAsyncTask as their Context.
     */
    Context  context;
    // ButtonViews
    ImageView backBtn;
    AppCompatButton sdcardBtn;
    AppCompatButton refreshBtn;
    AppCompatButton    resetBtn;
    // ListView
    ListView rootPathsListView;
    //Other views
    ProgressDialog progressDialog;
    //Utils
    FilePickerDialog dialog;

    /**
     * Result codes of AddBuildLibraryAsyncTask.
     */
    private static final int PATH_CONFLICT = 0;
    /**
     * onPostExecute switches on these codes. The conflict checks run before any path is added, so
     * a conflicting pick never reaches LibraryBuilder and never yields NO_FILES.
     */
    private static final int NO_FILES = 1;
    private static final int SUCCESS = 2;
    /**
     * Opens the picker at primary external storage; it is disabled and dimmed for the rest of the
     * activity's life if that directory is missing.
     */
    AppCompatButton interiorBtn;

    /**
     * The same list object is handed to RootFolderAdapter. Removing an entry here and then calling
     * notifyDataSetChanged is what updates the visible rows.
     */
    ArrayList<String> roots;
    RootFolderAdapter adapter;
    /**
     * Builds the picker dialogs and lists the removable storage directories used for sdcardBtn.
     */
    FilePickerHelper filePickerHelper;

    @Override
    public void onBackPressed() {
        // Back always restarts ListActivity with CLEAR_TOP and CLEAR_TASK, so the library list is
        // rebuilt fresh instead of the previous screen resuming. super then finishes this
        // activity.
        Intent intent = new Intent(context, ListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        ThemeUtil.apply(this);
        setContentView(R.layout.activity_dir_manager);
        context = this;
        backBtn = findViewById(R.id.backArrowBtn);
        interiorBtn = findViewById(R.id.interiorBtn);
        sdcardBtn = findViewById(R.id.sdcardBtn);
        refreshBtn = findViewById(R.id.refreshBtn);
        resetBtn = findViewById(R.id.resetBtn);
        rootPathsListView = findViewById(R.id.pathsListView);
        filePickerHelper = new FilePickerHelper(this);

        // Stop Playback Service if it is running in the background
        StopPlaybackService.sendImplicitIntent(context);

        // The on-screen back arrow behaves exactly like the system back key.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        interiorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the storage root is null or absent, a toast is shown and the button is
                // switched off instead of opening an empty picker.
                File SDCardRoot = Environment.getExternalStorageDirectory();
                if(SDCardRoot == null || !SDCardRoot.exists()){
                    ToastUtil.sendLong(context,getString(R.string.pick_folder_fatal_error));
                    //Disable btn
                    interiorBtn.setEnabled(false);
                    interiorBtn.setAlpha(0.5f);
                } else {
                    String rootPath = SDCardRoot.getAbsolutePath();
                    // With an empty path nothing happens, and no dialog is built.
                    if (!TextUtils.isEmpty(rootPath)){
                        // A new AsyncTask is created for each selection because an AsyncTask
                        // instance can be executed only once.
                        dialog = filePickerHelper.buildFilePicker(rootPath, new DialogSelectionListener() {
                            @Override
                            public void onSelectedFilePaths(String[] files) {
                                new AddBuildLibraryAsyncTask().execute(files);
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
        // Read once in onCreate, so which listener sdcardBtn gets is fixed until the activity is
        // recreated.
        final String[] sdcards = filePickerHelper.getStorageDirectories();
        if (sdcards.length == 0) {
            sdcardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtil.sendLong(context, getString(R.string.no_sd_card_found));
                }
            });
        }else{
            sdcardBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With two or more cards the user is warned, but the picker still opens only
                    // at sdcards[0].
                    if (sdcards.length >= 2)
                        ToastUtil.sendLong(context, getString(R.string.two_sd_cards_detected));
                    if (sdcards[0] != null && !TextUtils.isEmpty(sdcards[0])) {
                        dialog = filePickerHelper.buildFilePicker(sdcards[0], new DialogSelectionListener() {
                            @Override
                            public void onSelectedFilePaths(String[] files) {
                                new AddBuildLibraryAsyncTask().execute(files);
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
        //no saved rootPaths: clear stored library data and restart from LaunchActivity
        if (DAOService.getRootPathSet(context) == null){
            DAOService.deleteOldRootPath(context);
            DAOService.deleteCurrentLibraryFile(context);
            DAOService.deleteCurrentBookFile(context);
            Intent intent = new Intent(this, LaunchActivity.class);
            // CLEAR_TASK together with NEW_TASK makes LaunchActivity the root of a fresh task,
            // dropping this activity from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // The stored set is copied into an ArrayList because the adapter addresses rows by index.
        roots = new ArrayList<>(DAOService.getRootPathSet(context));
        adapter = new RootFolderAdapter(context, roots);
        rootPathsListView.setAdapter(adapter);

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateLibrary reports success as a boolean. On true, media info extraction
                // starts and ListActivity opens; on false, only a toast is shown and the user
                // stays here.
                ToastUtil.sendShort(context, getString(R.string.library_file_sync));
                if (LibraryBuilder.updateLibrary(context)) {
                    MediaInfoExtractorService.start(context);
                    Intent intent = new Intent(context, ListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else ToastUtil.sendLong( context, getString(R.string.dialog_media_file_not_found_title));
            }
        });
        //rebuild library
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset asks for confirmation first; "no" only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.confirm));
                builder.setMessage(getString(R.string.library_reset_warning));
                builder.setPositiveButton(getString(android.R.string.yes), new  DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The current book is cleared before rebuildLibrary runs, whether or not
                        // the rebuild then succeeds.
                        CurrentBookProvider.setCurrentBookToNull(context);
                        if (LibraryBuilder.rebuildLibrary(context)){
                            MediaInfoExtractorService.start(context);
                            Intent intent = new Intent(context, ListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        else ToastUtil.sendLong(context, getString(R.string.dialog_media_file_not_found_title));
                    }
                });
                builder.setNegativeButton(getString(android.R.string.no), new  DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // progressDialog stays null until the first AddBuildLibraryAsyncTask runs. Dismissing it
        // here keeps the spinner from remaining attached when the activity leaves the foreground.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /********************
     *      Methods
     *******************/

    private void noFilesRepickAlertShow(){
        // Both buttons only dismiss the dialog; to pick again the user uses the folder buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.dialog_media_file_not_found_title));
        builder.setMessage(getString(R.string.dialog_media_file_not_found_msg));
        builder.setPositiveButton(getString(R.string.pick_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.show();
    }


    /**
     * Shown for PATH_CONFLICT, whether the pick matched or nested with a stored root. As with the
     * no-files dialog, both buttons only dismiss it.
     */
    private void pathsConflictRepickAlertShow(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.dialog_file_conflict_title));
        builder.setMessage(getString(R.string.dialog_file_conflict_msg));
        builder.setPositiveButton(getString(R.string.pick_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.show();
    }

    /*******************
     *  AsyncTasks
     *****************/
    private class AddBuildLibraryAsyncTask extends AsyncTask<String, Void, Integer> {

        /**
         * Runs on the UI thread before doInBackground. The spinner is stored in the activity field
         * so both onPostExecute and onPause can dismiss it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.finding));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... paths) {
            // Turning the picked array into a set drops any path selected twice.
            Set<String> pickerPathSet = new HashSet<String>(Arrays.asList(paths));
            //conflict scenario 1: rootPath is identical to any path saved in SharedPref
            boolean conflict = false;
            // Exact duplicates are checked first. break leaves only the inner loop, but conflict
            // stays true. For example, stored root "/sdcard/Books" picked again returns
            // PATH_CONFLICT.
            Set<String> roots = DAOService.getRootPathSet(context);
            for (String root : roots){
                for (String path : pickerPathSet) {
                    if (root.equals(path)) {
                        conflict = true;
                        break;
                    }
                }
            }
            if (conflict) return PATH_CONFLICT;
            //conflict scenario 2: either is inside the other
            Set<String> joinPathsSet = new HashSet<>();
            // Picked and stored paths are merged, so a nesting between two picked paths is caught
            // as well as one against a stored root.
            joinPathsSet.addAll(pickerPathSet);
            joinPathsSet.addAll(DAOService.getRootPathSet(context));
            for (String each1 : joinPathsSet){
                for (String each2: joinPathsSet){
                    if (!each1.equals(each2)){
                        // Adding "/" makes the match cover whole folder names only.
                        // "/sdcard/Books/Kids" starts with "/sdcard/Books/" and conflicts.
                        // "/sdcard/Books2" does not start with "/sdcard/Books/" and passes.
                        if (each1.startsWith(each2 + "/")){
                            conflict = true;
                        }
                    }
                }
            }
            if(conflict) return PATH_CONFLICT;
            //add each picked path to the library and keep the ones that succeeded
            Set<String> librarifiedPathSet = new HashSet<>();
            // Each path is added on its own, and a path for which addNewPath returns false is
            // skipped without error. Picking {A, B} where only A succeeds saves just A and still
            // returns SUCCESS.
            for (String path : pickerPathSet){
                boolean success = LibraryBuilder.addNewPath(context, path);
                if (success) {
                    librarifiedPathSet.add(path);
                }
            }
            // Only when every path fails is NO_FILES returned, and then nothing is saved to the
            // root set.
            if (librarifiedPathSet.isEmpty()) return NO_FILES;
            // all ready to go
            DAOService.addRootPathSet(context, librarifiedPathSet);
            return SUCCESS;
        }

        /**
         * Runs on the UI thread with doInBackground's code and closes the spinner before acting on
         * the result.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // dismiss the progress dialog
            progressDialog.dismiss();
            switch (result) {
                case SUCCESS:
                    // if everything is good, start to get extract the info and followed by starting ListActivity
                    MediaInfoExtractorService.start(context);
                    // On success this takes the same path as refresh: extraction starts, then
                    // ListActivity is restarted with the task cleared.
                    Intent intent = new Intent(context, ListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                case NO_FILES:
                    noFilesRepickAlertShow();
                    break;
                case PATH_CONFLICT:
                    pathsConflictRepickAlertShow();
                    break;
            }
            super.onPostExecute(result);
        }
    }

    /**************
     *
     * Sub Class
     *
     *************/

    public class RootFolderAdapter extends ArrayAdapter<String> {
        /**
         * rootPaths is the activity's roots list itself, not a copy, so positions here match the
         * entries removed in the close handler.
         */
        private Context mContext;
        private ArrayList<String> rootPaths;

        /**
         * List adapter that displays all folders in the folder_dir_list_item_root_folder pattern
         *
         * @param context context
         * @param items   list
         */
        public RootFolderAdapter(Context context, ArrayList<String> items) {
            // Resource id 0 is passed because getView inflates its own row layout rather than
            // using ArrayAdapter's default view.
            super(context, 0, items);
            mContext = context;
            rootPaths = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when none is supplied.
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.folder_dir_list_item_root_folder, parent,false);
            TextView folderName = convertView.findViewById(R.id.folderName);
            folderName.setText(rootPaths.get(position));
            ImageView closeBtn= convertView.findViewById(R.id.closeBtn);
            // The listener is reattached on every getView call, so it captures the position
            // currently bound to this row.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.confirm));
                    builder.setMessage(getString(R.string.library_reset_warning));
                    builder.setPositiveButton(getString(android.R.string.yes), new  DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stop the media files reading
                            MediaInfoExtractorService.shouldContinue.set(false);
                            //if any books found under that rootPath, delete them first
                            DAOService.getLibrary(mContext).deleteBooksByRootPath(rootPaths.get(position));
                            // Order matters: the root's books are removed from the in-memory
                            // library first, then the root path is deleted, then the changed
                            // library is saved.
                            DAOService.deleteOneRootPath(mContext, rootPaths.get(position));
                            DAOService.saveCurrentLibrary(context);
                            //look up whether this book is deleted
                            if(CurrentBookProvider.hasCurrentBook(context)) {
                                // If the current book's directory URI no longer resolves to a
                                // book, it was under the removed root, and the current book is
                                // cleared.
                                if (DAOService.getLibrary(mContext).findBookByBookUri(CurrentBookProvider.getDirUri(context)) == null) {
                                    CurrentBookProvider.setCurrentBookToNull(context);
                                }
                            }
                            //remove from model and view
                            roots.remove(roots.get(position));
                            // The adapter shares the roots list, so after remove this call redraws
                            // the rows without the deleted folder.
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.no), new  DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            return convertView;
        }
    }
}
