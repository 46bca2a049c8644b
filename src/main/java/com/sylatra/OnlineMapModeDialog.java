/*
 * Shows a single-choice list of online map types, optionally only the downloadable ones, with the
 * current type preselected. Picking an entry switches the online map source, stores the choice in
 * preferences and then notifies the caller.
 */
package com.sylatra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class OnlineMapModeDialog {

    /**
     * Shows every map type by passing false for downloadableOnly.
     */
    static void showAllMapTypes(
            final Activity activity, UserMap userMap,
            boolean allowCustom,
            final OnMapTypeChosen onmapchosen) {
        showMapTypes(activity, userMap, allowCustom, false, onmapchosen);
    }

    static void showMapTypes(
            final Activity activity, UserMap userMap, boolean allowCustom, boolean downloadableOnly,
            final OnMapTypeChosen onmapchosen) {
        final List<CharSequence> mapNames = new ArrayList<>();
        final List<OnlineMapSource.MapType> mapTypes = new ArrayList<>();
        int currentIndex = 0;
        int i = 0;
        // i counts only the entries that pass the filter, so currentIndex matches the position in
        // the shown list. With downloadableOnly and types A, B (not downloadable) and C (current),
        // C gets index 1. If the current type is filtered out, currentIndex stays 0 and the first
        // entry is preselected.
        for (final OnlineMapSource.MapType mt : OnlineMapSource.mapTypes) {
            if (downloadableOnly && !mt.isDownloadable()) {
                continue;
            }
            mapTypes.add(mt);
            if (mt == OnlineMapSource.INSTANCE.current) {
                currentIndex = i;
            }
            i++;
            // A type with an attribution shows it as a small grey second line rendered by
            // Html.fromHtml, with "(c)" replaced by the © entity; a type without one shows its
            // plain name.
            if (TextUtils.isEmpty(mt.attribution)) {
                mapNames.add(mt.name);
            } else {
                mapNames.add(Html.fromHtml("<html>" + mt.name + "<br/><font color=#999999><small><small>" + mt.attribution.replace("(c)", "&copy;") + "</small></small></font></html>"));
            }
        }

        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.title_online_map_mode);

        builder.setSingleChoiceItems(mapNames.toArray(new CharSequence[0]), currentIndex,
                (dialog, which) -> onMapTypeSelected(mapTypes, onmapchosen, dialog, which));

        final AlertDialog dialog1 = builder.create();
        dialog1.show();

    }

    /**
     * which indexes mapTypes, which was filled in the same order as mapNames, so the clicked label
     * and the chosen type always match.
     */
    private static void onMapTypeSelected(List<OnlineMapSource.MapType> mapTypes, OnMapTypeChosen onmapchosen, DialogInterface dialog, int which) {
        final OnlineMapSource.MapType selectedMapType = mapTypes.get(which);
        OnlineMapSource.INSTANCE.setMapType(selectedMapType.id);
        // remember the selected map type
        SharedPreferences.Editor edit = AppContext.instance.getPrefs().edit();
        edit.putInt("online_map_type", selectedMapType.id);
        // also update, which Google map type was selected
        if (OnlineMapSource.isGoogleMapType(selectedMapType.id)) {
            edit.putInt("gmap_type", selectedMapType.id);
        }
        edit.apply();
        // The dialog is closed before the callback runs, so the callback works with the dialog
        // already gone.
        dialog.cancel();
        onmapchosen.onMapTypeChosen(selectedMapType);
    }


    interface OnMapTypeChosen {
        void onMapTypeChosen(OnlineMapSource.MapType selectedMapType);
    }
}
