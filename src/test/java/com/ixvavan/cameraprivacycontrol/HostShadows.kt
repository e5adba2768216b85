package com.ixvavan.cameraprivacycontrol

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.widget.RemoteViews
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowBroadcastReceiver

/*
 * Answers that Android gives and Robolectric does not, registered for every test in
 * robolectric.properties.
 */

/** peekService hands back the binder of the running DeviceAdminService, where Robolectric gives null. */
@Implements(BroadcastReceiver::class)
class RunningServicesShadow : ShadowBroadcastReceiver() {
    @Implementation
    protected fun peekService(myContext: Context, service: Intent): IBinder? =
        AppHost.runningDeviceAdminService()?.onBind(service)
}

/** An update for a provider reaches each of its placed widgets, where Robolectric drops it. */
@Implements(AppWidgetManager::class)
class WidgetHostShadow : ShadowAppWidgetManager() {
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) =
        updateAppWidget(getAppWidgetIds(provider), views)

    /** A partial update is applied onto the placed widget's views, as Android's host merges it. */
    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetIds: IntArray, views: RemoteViews) =
        appWidgetIds.forEach { getViewFor(it).let { view -> views.reapply(view.context, view) } }
}
