// Stands in for the system card host's (seedling) provider base, which can't be had: a plain app
// widget provider; the host that would call the card callbacks and show the data is not on this device.
package com.oplus.pantanal.seedling;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.oplus.pantanal.seedling.bean.SeedlingCard;
import com.oplus.pantanal.seedling.update.SeedlingCardOptions;
import com.oplus.pantanal.seedling.util.SeedlingTool;

import org.json.JSONObject;

import java.util.List;

public abstract class SeedlingCardWidgetProvider extends AppWidgetProvider {
    public abstract void onCardCreate(Context context, SeedlingCard card);

    public abstract void onCardObserve(Context context, List<SeedlingCard> cards);

    public abstract void onDestroy(Context context, SeedlingCard card);

    public abstract void onHide(Context context, SeedlingCard card);

    public abstract void onShow(Context context, SeedlingCard card);

    public abstract void onSubscribed(Context context, SeedlingCard card);

    public abstract void onUnSubscribed(Context context, SeedlingCard card);

    public abstract void onUpdateData(Context context, SeedlingCard card, Bundle data);

    public void updateData(SeedlingCard card, JSONObject data, SeedlingCardOptions options) {
        SeedlingTool.INSTANCE.updateData(card, data, options);
    }
}
