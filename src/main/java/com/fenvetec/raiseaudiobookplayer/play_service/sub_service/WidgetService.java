/*
 * Updates every placed instance of the player widget. start shows the pause icon and, if the
 * current book changed, rewrites the title first. stop shows the play icon. bookChanged sets the
 * title text. All three reuse one RemoteViews, which collects every action set on it so far, so
 * each partial update also reapplies the icon and title already set.
 */
package com.fenvetec.raiseaudiobookplayer.play_service.sub_service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.android_widget.PlayerWidgetProvider;
import com.fenvetec.raiseaudiobookplayer.services.CurrentBookProvider;

public class WidgetService {
    /**
     * These fields are package-private, so WidgetButtonService can set them directly.
     */
    Context context;
    AppWidgetManager appWidgetManager;
    RemoteViews remoteViews;
    ComponentName thisWidget;


    /**
     * A private no-argument constructor forces every outside construction to supply a Context.
     */
    private WidgetService(){

    }

    public WidgetService(Context context) {
        this.context = context;
        appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_widget_activity);
        thisWidget = new ComponentName(context, PlayerWidgetProvider.class);
    }

    public void start(){
        if (CurrentBookProvider.isBookChange()){
            // bookChanged sends its own partial update, so the title may reach the widget before
            // the icon does.
            bookChanged(CurrentBookProvider.getBookName(context));
        }

        remoteViews.setImageViewResource(R.id.playBtn, R.drawable.ic_pause_white_24dp);
        // Every placed instance of this widget; a partial update keeps the provider's button intents.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    public void stop(){
        remoteViews.setImageViewResource(R.id.playBtn, R.drawable.ic_play_arrow_white_24dp);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    public void bookChanged(String bookName) {
        // A null name falls back to the string resource for the no-current-book text.
        if (bookName != null) {
            remoteViews.setTextViewText(R.id.title, bookName);
        } else {
            remoteViews.setTextViewText(R.id.title, context.getString(R.string.no_curr_book_widget));
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

}
