// Stand-in for com.amap.api.maps.MapView of the AMap 2D map SDK (not served by any registry). A
// plain view with no map tiles: it draws the AMap's markers at their place (Web Mercator, 256 px
// per tile at zoom 0) relative to the map's centre, and keeps centre and zoom across a saved
// instance state.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "com.amap.api.maps.MapView.latitude";
    private static final String KEY_LONGITUDE = "com.amap.api.maps.MapView.longitude";
    private static final String KEY_ZOOM = "com.amap.api.maps.MapView.zoom";

    private final AMap map = new AMap(this);
    private final Map<Integer, Drawable> icons = new HashMap<Integer, Drawable>();
    private final Paint defaultMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundColor(Color.rgb(0xEE, 0xEC, 0xE6));
        defaultMarkerPaint.setColor(Color.RED);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LATITUDE)) {
            map.target = new LatLng(savedInstanceState.getDouble(KEY_LATITUDE), savedInstanceState.getDouble(KEY_LONGITUDE));
            map.zoom = savedInstanceState.getFloat(KEY_ZOOM, map.zoom);
        }
    }

    public void onResume() {
        map.onResume();
    }

    /** Nothing runs while the view is shown (no tiles, no animation), so nothing stops here. */
    public void onPause() {
    }

    public void onDestroy() {
        map.onDestroy();
        icons.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map.target != null) {
            outState.putDouble(KEY_LATITUDE, map.target.latitude);
            outState.putDouble(KEY_LONGITUDE, map.target.longitude);
            outState.putFloat(KEY_ZOOM, map.zoom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (map.target == null) {
            return;
        }
        double worldSize = 256 * Math.pow(2, map.zoom) * getResources().getDisplayMetrics().density;
        double centerX = mercatorX(map.target.longitude) * worldSize;
        double centerY = mercatorY(map.target.latitude) * worldSize;
        for (Marker marker : map.markers) {
            LatLng position = marker.getPosition();
            if (position == null) {
                continue;
            }
            float x = (float) (getWidth() / 2.0 + mercatorX(position.longitude) * worldSize - centerX);
            float y = (float) (getHeight() / 2.0 + mercatorY(position.latitude) * worldSize - centerY);
            Drawable icon = icon(marker.getIcon());
            if (icon == null) {
                canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, defaultMarkerPaint);
                continue;
            }
            // the icon's bottom centre is on the point
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (32 * getResources().getDisplayMetrics().density);
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : w;
            icon.setBounds((int) (x - w / 2f), (int) (y - h), (int) (x + w / 2f), (int) y);
            icon.draw(canvas);
        }
    }

    private Drawable icon(BitmapDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        int id = descriptor.getResourceId();
        if (!icons.containsKey(id)) {
            Drawable drawable = null;
            try {
                drawable = getResources().getDrawable(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            icons.put(id, drawable);
        }
        return icons.get(id);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
