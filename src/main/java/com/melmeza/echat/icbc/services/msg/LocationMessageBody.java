/*
 * Represents a location chat message that holds an address and a latitude/longitude pair. The
 * three values go into and come out of a Parcel in one fixed order, so the message can be passed
 * between Android components. getView inflates a sent or received row, shows the address and a
 * static map image whose URL is built from the coordinates, and opens the location when the row is
 * tapped. toSerialized flattens the body into a "map::" attachment string, followed by the address
 * as the digest.
 */
package com.melmeza.echat.icbc.services.msg;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.LatLng;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

/**
 * 说明：位置消息
 */
public class LocationMessageBody extends MessageBody implements Parcelable {
	private static final String TAG = "LocationMessageBody";
	String address;
	/**
	 * Degrees stored as doubles; getStaticUrl and toSerialized both write longitude before
	 * latitude.
	 */
	double latitude;
	double longitude;
	
	public LocationMessageBody(String address, double latitude, double longitude){
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getAddress(){
		return address;
	}
	
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString(){
		return "location:" + address + ",lat:" + latitude + ",lng:" + longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order address, latitude, longitude must match the reads in the Parcel
		// constructor, or the string and the doubles end up in the wrong fields.
		dest.writeString(address);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}
	/**
	 * Android finds this public static field by the name CREATOR to rebuild the object from a
	 * Parcel; it hands the work to the private Parcel constructor.
	 */
	public static final Creator<LocationMessageBody> CREATOR = new Creator<LocationMessageBody>() {
		@Override
		public LocationMessageBody[] newArray(int size) {
			return new LocationMessageBody[size];
		}

		@Override
		public LocationMessageBody createFromParcel(Parcel source) {
			return new LocationMessageBody(source);
		}
	};
	/**
	 * Reads the values back in the exact order writeToParcel wrote them.
	 */
	private LocationMessageBody(Parcel parcel) {
		this.address = parcel.readString();
		this.latitude = parcel.readDouble();
		this.longitude = parcel.readDouble();
	}

	@Override
	public EMMessage.Type getType() { return EMMessage.Type.LOCATION; }

	@Override
	public String getDigest() { return getString(R.string.location_prefix); }

	@Override
	public View getView(final ChatActivity activity, View convertView, int position) {
		// A recycled row is reused only if its Holder was inflated for the same direction, because
		// sent and received rows use different layouts; otherwise a fresh row is inflated below.
		Holder holder = null;
		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof Holder) {
			holder = (Holder) convertView.getTag();
			if (holder.isReceived == isReceived()) {
				EMLog.d(TAG, "view 对象重用成功。");
			} else {
				holder = null;
			}
		}
		if(holder == null){
			if(isReceived()){
				convertView = View.inflate(activity, R.layout.row_received_location, null);
			} else {
				convertView = View.inflate(activity, R.layout.row_sent_location, null);
			}
			holder = new Holder();
			holder.isReceived = isReceived();
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.ll_location = (RelativeLayout) convertView.findViewById(R.id.ll_location);
			holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
			convertView.setTag(holder);
		}
		// Set again on every bind, because a reused holder still carries the id of the message it
		// showed before.
		holder._PK_ = getEMMessage().getMsgId();	//获取聊天内容主键
		showBaseInfo(activity, position, holder.nicknameView, holder.head_iv, holder.timestamp);
		showSendStatus(activity, holder.staus_iv, holder.pb);
		// The address and coordinates come from the owning message's body, not from this object;
		// the cast throws ClassCastException if that body is not a LocationMessageBody.
		LocationMessageBody locBody = (LocationMessageBody) getEMMessage().getBody();
		holder.locationView.setText(locBody.getAddress());
		// The map image is loaded from the static-map URL built from this body's coordinates.
		ImageLoaderService.getInstance().displayImage(getStaticUrl(),
				holder.img, ImageUtils.getNullOptions(), ImageLoaderParam.getChatImageParam(getEMMessage().getConversationChatter()));
		LatLng loc =  new LatLng(locBody.getLatitude(), locBody.getLongitude());
		// One listener serves both the map container and the address text, so tapping either one
		// opens the same location.
		MapClickListener mapClickListener = new MapClickListener(activity, loc, locBody.getAddress());
		holder.ll_location.setOnClickListener(mapClickListener);
		holder.locationView.setOnClickListener(mapClickListener);
		// Only the address text gets the long-press menu; the map container does not.
		setOnLongClickListener(activity, holder.locationView, position);
		return convertView;
	}

	public String getStaticUrl() {
		// Longitude comes first: latitude 39.9 and longitude 116.4 give "116.4,39.9", which is
		// used both as the map centre and as the marker position.
		String LongAndLatitude = this.getLongitude() + "," + this.getLatitude();
		StringBuilder builder = new StringBuilder("http://restapi.amap.com/v3/staticmap?location=");
		// Request parameters are zoom level 17, a 360 by 210 image, and one mid-size marker
		// labelled A at the centre point.
		builder.append(LongAndLatitude)
				.append("&zoom=17&size=360*210&")
				.append("markers=mid,,A:")
				.append(LongAndLatitude).append("&key=YOUR_AMAP_KEY");
		EMLog.d("------------------------mapUrl",builder.toString());
		return builder.toString();
	}

	@Override
	public String toSerialized(boolean isSend) {
		double lat = getLatitude();
		double lng = getLongitude();
		String address = getAddress();
		// Example: latitude 39.9, longitude 116.4 and address "Gate" give
		// "map::&zoom=13&markers=116.4,39.9&address=Gate::Gate". The address is joined in as it is
		// and repeated as the digest after the last "::".
		String attachment = "map::&zoom=13&markers=" + lng + "," + lat + "&address=" + address;
		String digest = address;
		return attachment + "::" + digest;
	}


	/**
	 * 显示地图
	 */
	private class MapClickListener implements View.OnClickListener {

		/**
		 * Captured when the row is bound, so a tap opens the coordinates of the message that row
		 * showed at that time.
		 */
		LatLng location;
		String address;
		Activity activity;

		public MapClickListener(Activity activity, LatLng loc, String address) {
			location = loc;
			this.address = address;
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Passes latitude, longitude and address to TaskUtils.openLocation, using the activity
			// the row was bound with.
			TaskUtils.openLocation(activity,location.latitude,location.longitude,address);
		}
	}
	
	/**
	 * 位置消息view holder
	 */
	public static class Holder extends MessageHolder {
		/**
		 * Container around the map image; tapping it opens the location.
		 */
		public RelativeLayout ll_location;
		public TextView locationView;
		public ImageView img;
	}
}
