package au.com.belrevik.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ui.activities.SplashActivity;

/**
 * Home-screen widget whose only action opens the app at the splash screen.
 */
public class AppWidgetProviderLinx  extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Create an Intent to launch the splash screen
            Intent appIntent = new Intent(context, SplashActivity.class);
            // Every widget uses request code 0 and the same intent, so they all share one
            // PendingIntent and each tap opens the splash screen.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, appIntent, 0);

            // Get the layout for the App Widget and attach an on-click listener

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
            views.setOnClickPendingIntent(R.id.openApp, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
