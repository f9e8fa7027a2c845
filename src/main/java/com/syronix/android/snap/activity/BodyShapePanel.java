/*
 * Supplies the shared BeautyPanel with body-shape choices in place of its own. The base panel
 * builds its level entries, default level and progress message through the three overridden hooks.
 * There are four entries, and each pairs a localized title, a level-list drawable and one slot of
 * BodyShapeConfig.BODY_SHAPE_LEVELS. The default comes from the first slot of DEFAULT_LEVELS.
 */
package com.syronix.android.snap.activity;

import android.content.Context;
import android.view.ViewGroup;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.camera.BeautyPanel;
import com.syronix.android.snap.util.BodyShapeConfig;

import java.util.ArrayList;
import java.util.List;

public class BodyShapePanel extends BeautyPanel {
    public BodyShapePanel(Context context, ViewGroup rootView) {
        super(context, rootView);
    }

    @Override
    protected List<BeautyLevelItem> createLevelItems() {
        // Entries read BODY_SHAPE_LEVELS slots 0 to 3 in list order, so that array must hold at
        // least four values or indexing throws.
        List<BeautyLevelItem> list = new ArrayList<>();
        list.add(new BeautyLevelItem(context.getString(R.string.bodyShape_all_title), R.drawable.body_meiti_level_list, BodyShapeConfig.BODY_SHAPE_LEVELS[0]));
        list.add(new BeautyLevelItem(context.getString(R.string.bodyShape_stature_title), R.drawable.body_zenggao_level_list, BodyShapeConfig.BODY_SHAPE_LEVELS[1]));
        list.add(new BeautyLevelItem(context.getString(R.string.bodyShape_thigh_title), R.drawable.body_shoutui_level_list, BodyShapeConfig.BODY_SHAPE_LEVELS[2]));
        list.add(new BeautyLevelItem(context.getString(R.string.bodyShape_thin_title), R.drawable.body_shouyao_level_list, BodyShapeConfig.BODY_SHAPE_LEVELS[3]));

        return list;
    }

    @Override
    protected int getDefaultLevel() {
        return BodyShapeConfig.DEFAULT_LEVELS[0];
    }

    @Override
    protected int getProgressMessage() {
        return 3000;
    }
}
