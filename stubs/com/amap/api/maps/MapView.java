package com.amap.api.maps;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the AMap map view (AMap SDK, not served here). The map is drawn by AMap's native
 * renderer, which does not exist here, so the view is plain; its AMap keeps the map's state.
 */
public class MapView extends View {
    private final AMap map = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public AMap getMap() {
        return map;
    }
}
