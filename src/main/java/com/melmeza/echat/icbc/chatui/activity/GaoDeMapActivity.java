/*
 * Shows a location on an AMap map and, unless the caller hides the send button, returns a located
 * latitude, longitude and address as the activity result. If the launching intent carries a
 * nonzero latitude, the map only centres a marker on that point. Otherwise it turns on the map's
 * location layer, which calls activate to start network location updates. Each successful fix in
 * onLocationChanged is stored in lastLocation and drawn through showAddress. The send button reads
 * only lastLocation, which is set by nothing but a successful fix, and onPause calls deactivate to
 * stop the updates.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.utils.EMLog;

public class GaoDeMapActivity extends BaseActivity implements
		LocationSource, AMapLocationListener{
	/**
	 * Extra keys shared by the incoming intent, which may carry a point to show, and the result
	 * intent.
	 */
	public static String KEY_LATITUDE = "latitude";
	public static String KEY_LONGITUDE = "longitude";
	public static String KEY_ADDRESS = "address";
	/**
	 * When this extra is true no send button is added, so the screen only displays a location.
	 */
	public static String SAVE_HIDE_FLAG = "SAVE_HIDE_FLAG";

	private AMap aMap;
	private MapView mapView;
	private UiSettings mUiSettings;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Most recent fix whose error code was 0; stays null until such a fix arrives, and the send
	 * button refuses to return without it.
	 */
	private AMapLocation lastLocation = null;

	/**
	 * The single marker on the map; showAddress destroys it and adds a new one on every call.
	 */
	private Marker marker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multy_location);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get the activity's lifecycle calls: onCreate here, then
		// onSaveInstanceState, onResume, onPause and onDestroy below.
		mapView.onCreate(savedInstanceState);

		setBarTitle(getString(R.string.location_message));
		// init must run before setUpMap or showAddress, because both use aMap and mUiSettings.
		init();

		Intent intent = getIntent();
		boolean hideFlag = intent.getBooleanExtra(SAVE_HIDE_FLAG, false);
		if(!hideFlag){
			setBarRightText(R.string.button_send, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(lastLocation != null) {
						// Reuses the launching intent as the result, so any extras the caller
						// passed travel back along with the three location keys.
						Intent intent = getIntent();
						intent.putExtra(KEY_LATITUDE,
								lastLocation.getLatitude());
						intent.putExtra(KEY_LONGITUDE,
								lastLocation.getLongitude());
						intent.putExtra(KEY_ADDRESS,
								lastLocation.getAddress());
						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
					}else{
						showLongMsg("对不起，定位信息获取失败。");
					}
				}
			});
		}

		// 0 is the getDoubleExtra default, so a latitude of exactly 0 counts as "none given" and
		// triggers locating instead of showing the passed point.
		double latitude = intent.getDoubleExtra(KEY_LATITUDE, 0);
		if(latitude == 0) {
			showLoadingDlg(getString(R.string.Making_sure_your_location));
			// The loading dialog opened here is closed by showAddress when the first successful
			// fix is drawn.
			setUpMap();
		}
		else{
			double longitude = intent.getDoubleExtra(KEY_LONGITUDE, 0);
			showAddress(latitude, longitude);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		aMap.setLocationSource(this);// 设置定位监听
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka));
		mUiSettings.setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		mUiSettings.setTiltGesturesEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setZoomControlsEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// deactivate releases the location manager; activate only builds a new one while the field
		// is null.
		deactivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * The four android.location callbacks are left empty; the AMapLocation overload below handles
	 * fixes.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null) {
			// Error code 0 is treated as success; any other code is only logged, leaving
			// lastLocation and the marker as they were.
			int errCode = aLocation.getAMapException().getErrorCode();
			if (errCode == 0) {
				lastLocation = aLocation;
				showAddress(aLocation.getLatitude(), aLocation.getLongitude());
			} else {
				EMLog.d("aMapErr", "Location ERR:" + errCode);
			}
		}
	}

	private void showAddress(double latitude, double longitude){
		cancelLoadingDlg();
		LatLng mapCenter = new LatLng(latitude, longitude);
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(mapCenter));
		MarkerOptions markerOption = new MarkerOptions().position(mapCenter)
				.draggable(true)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_marka));
		// Destroying the previous marker keeps one marker on the map as fixes keep arriving.
		if (marker != null) {
			marker.destroy();
		}
		marker = aMap.addMarker(markerOption);
		// The zoom is reset to 18 after every centring, so each fix undoes any zoom the user made.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The null check keeps repeated activate calls from registering a second manager; updates
		// use the network provider with a 10000 ms interval and a 10 m distance.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationData(
					LocationProviderProxy.AMapNetwork, 10000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destroy();
		}
		// Cleared so the next activate creates a fresh manager.
		mAMapLocationManager = null;
	}
}
