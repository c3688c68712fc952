/*
 * Chooses the first screen at startup and then finishes itself. It first sets preference defaults
 * and creates the image cache. If no source path is stored, it opens FirstLaunchActivity.
 * Otherwise DAOFileValidator's state selects the next screen: a valid current book opens
 * PlayerActivity after a background library update, and a missing or invalid current book goes to
 * handleLibraryIsEmpty.
 */
package com.fenvetec.raiseaudiobookplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvetec.raiseaudiobookplayer.library_list_activity.ListActivity;
import com.fenvetec.raiseaudiobookplayer.player_activity.PlayerActivity;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;
import com.fenvetec.raiseaudiobookplayer.services.UpdateLibraryService;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.services.picasso_utility.PicassoCacheManager;
import com.fenvetec.raiseaudiobookplayer.services.validator.BookValidator;
import com.fenvetec.raiseaudiobookplayer.services.validator.DAOFileValidator;
import com.fenvetec.raiseaudiobookplayer.util.ToastUtil;

public class LaunchActivity extends AppCompatActivity {

    // Others
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // With readAgain false, defaults are written only for keys that have never been set, so
        // the user's values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // The image cache is created before any screen that may load covers is started.
        PicassoCacheManager.create(context);

        // 状态机
        if (DAOFileValidator.isSrcPathNullChecker(context)) {
            // 第一次启动
            // FirstLaunchActivity需要全部功能
            startActivity(new Intent(context, FirstLaunchActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            // 检查文件是否存在
            int result = DAOFileValidator.filesStateCheck(context);
            // Any other value starts nothing and the app just closes.
            switch (result) {
                case DAOFileValidator.HAS_CURRENT_BOOK:    // 直接跳到PlayerActivity
                    // additional null check
                    if (!BookValidator.isBookValid(CurrentBookProvider.currentBook)) {
                        // An invalid current book is cleared and then handled like
                        // NO_CURRENT_BOOK, by checking whether the library has books.
                        ToastUtil.sendLong(context,
                                "Error detected. Previous book may be deleted.");
                        CurrentBookProvider.setCurrentBookToNull(context);
                        handleLibraryIsEmpty();
                    } else {
                        // 后台更新媒体库
                        UpdateLibraryService.runInBackground(this);
                        // Unlike the other branches, PlayerActivity is started without CLEAR_TASK.
                        startActivity(new Intent(context, PlayerActivity.class));
                    }
                    break;
                case DAOFileValidator.FIRST_LAUNCH:    // 打开FirstLaunchActivity
                    startActivity(new Intent(context, FirstLaunchActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    break;
                case DAOFileValidator.NO_CURRENT_BOOK:    // 检查媒体库是否不为空
                    handleLibraryIsEmpty();
                    break;
            }
        }
        // Runs on every path, including states that start nothing, so this activity never stays on
        // the back stack.
        finish();
    }

    /**
     * Opens FirstLaunchActivity when the stored library has no books, and ListActivity otherwise.
     */
    private void handleLibraryIsEmpty() {
        if (DAOService.getLibrary(context).getBooks().isEmpty()) {
            // paths key value exists in SharedPref,
            // but user has not built library.
            DAOService.resetSharedPrefSetNulls(context);
            // Stored settings are reset through DAOService before the user is sent back to choose
            // folders.
            startActivity(new Intent(context, FirstLaunchActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            // 更新媒体库
            UpdateLibraryService.run(context);
            // 打开ListActivity
            startActivity(new Intent(context, ListActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}
