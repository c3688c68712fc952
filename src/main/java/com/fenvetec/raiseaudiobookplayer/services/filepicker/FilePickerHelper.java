/*
 * Wraps a context to build a directory picker dialog and to list secondary storage roots.
 * buildFilePicker configures a multi-select, directory-only dialog rooted at "/".
 * getStorageDirectories derives volume roots from the app's external files dirs, or on older
 * platforms from the SECONDARY_STORAGE environment variable.
 */
package com.fenvetec.raiseaudiobookplayer.services.filepicker;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.fenvetec.raiseaudiobookplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilePickerHelper {

    Context context;

    public FilePickerHelper(Context context){
        this.context = context;
    }

    public FilePickerDialog buildFilePicker(String startingPath, DialogSelectionListener listener){

        DialogProperties properties=new DialogProperties();
        // Several directories can be chosen but no files; browsing reaches anything under "/" and
        // opens at startingPath.
        properties.selection_mode=DialogConfigs.MULTI_MODE;
        properties.selection_type=DialogConfigs.DIR_SELECT;
        properties.root=new File("/");
        properties.offset = new File(startingPath);
        properties.error_dir=null;
        properties.extensions=null;

        FilePickerDialog dialog= new FilePickerDialog(context, properties);
        dialog.setTitle(context.getResources().getString(R.string.select_root_dialog_title));
        dialog.setDialogSelectionListener(listener);
        return dialog;
    }

    public String[] getStorageDirectories()
    {
        final String emulatedStorageTarget = System.getenv("SECONDARY_STORAGE");
        String[] directories;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Root of each app-specific external dir, kept if removable or listed in SECONDARY_STORAGE
            final List<String> results = new ArrayList<>();

            // Returns one entry per storage volume, and an entry can be null for an unavailable
            // volume, which is why nulls are skipped below.
            File[] externalDirs = context.getExternalFilesDirs(null);

            if(externalDirs!=null && externalDirs.length > 0){
                for(File f : externalDirs){
                    if(f == null){
                        continue;
                    }
                    if(f.exists()){
                        // Keeps the text before "/Android", so
                        // "/storage/sdcard1/Android/data/app/files" gives "/storage/sdcard1", the
                        // volume root.
                        String rawPartialPath = f.getPath().split("/Android")[0];
                        // && binds tighter than ||, so a root is kept if it is removable on
                        // Lollipop or later, or if it appears in SECONDARY_STORAGE.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(f)
                                || emulatedStorageTarget != null && emulatedStorageTarget.contains(rawPartialPath)){
                            results.add(rawPartialPath);
                        }
                    }
                }
            }

            directories = results.toArray(new String[0]);
        }
        else {
            // Paths listed in SECONDARY_STORAGE
            final Set<String> availableDirectoriesSet = new HashSet<>();
            if (!TextUtils.isEmpty(emulatedStorageTarget))
            {
                // File.pathSeparator is ":" on Android, so "/mnt/a:/mnt/b" gives two roots; the
                // set drops duplicates but leaves their order unspecified.
                String[] rawSecondaryStorages = emulatedStorageTarget.split(File.pathSeparator);
                Collections.addAll(availableDirectoriesSet, rawSecondaryStorages);
            }
            directories = availableDirectoriesSet.toArray(new String[availableDirectoriesSet.size()]);
        }

        return directories;
    }
}
