package com.melmeza.echat.icbc.services.connection;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.msg.CalendarRichtextMsgBody;
import com.melmeza.echat.icbc.services.msg.CardMsgBody;
import com.melmeza.echat.icbc.services.msg.FlowRichtextMsgBody;
import com.melmeza.echat.icbc.services.msg.HybirdTextMsgBody;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.services.msg.LocationMessageBody;
import com.melmeza.echat.icbc.services.msg.MailMsgBody;
import com.melmeza.echat.icbc.services.msg.MessageBody;
import com.melmeza.echat.icbc.services.msg.NewsRichtextListMsgBody;
import com.melmeza.echat.icbc.services.msg.NewsRichtextMsgBody;
import com.melmeza.echat.icbc.services.msg.NormalFileMessageBody;
import com.melmeza.echat.icbc.services.msg.RichTextMsgBody;
import com.melmeza.echat.icbc.services.msg.SystemMessageBody;
import com.melmeza.echat.icbc.services.msg.TextMessageBody;
import com.melmeza.echat.icbc.services.msg.VoiceMessageBody;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;

/**
 * Turns a message body string, as the toSerialized methods of the message bodies write it, back
 * into a body. The type is told by the prefix before "::"; a string with no known prefix is text.
 */
public class RhMessageHelper {
	private static final String TAG = "RhMessageHelper";

	private static final String SEP = "::";

	/**
	 * Never returns null. A null body is read as "", and any exception while parsing a known
	 * prefix leaves the whole string as a text body.
	 */
	public static MessageBody strToMessageBody(String body) {
		if (body == null) {
			body = "";
		}
		try {
			if (body.startsWith("img::")) {
				return toImage(body);
			} else if (body.startsWith("audio::")) {
				return toVoice(body);
			} else if (body.startsWith("map::")) {
				return toLocation(body);
			} else if (body.startsWith("file::")) {
				return toFile(body);
			} else if (body.startsWith("card::")) {
				return new CardMsgBody(body);
			} else if (body.startsWith("richtext::")) {
				return new RichTextMsgBody(body);
			} else if (body.startsWith("hybirdtext::")) {
				return new HybirdTextMsgBody(body);
			} else if (body.startsWith(SystemMessageBody.MSG_HEADER)) {
				// the system body keeps its prefix and strips it for display
				return new SystemMessageBody(body);
			} else if (body.startsWith("app_richtext::")) {
				// These bodies get only the JSON after the prefix, while card, richtext,
				// hybirdtext and system bodies get the whole string.
				return new MailMsgBody(body.substring("app_richtext::".length()));
			} else if (body.startsWith("news_richtextlist::")) {
				return new NewsRichtextListMsgBody(body.substring("news_richtextlist::".length()));
			} else if (body.startsWith("news_richtext::")) {
				return new NewsRichtextMsgBody(body.substring("news_richtext::".length()));
			} else if (body.startsWith("flow_richtext::")) {
				// calendar bodies are written with the workflow prefix too; their link carries the
				// calendar entry
				String json = body.substring("flow_richtext::".length());
				Bean data = JsonUtils.toBean(json);
				// If the JSON does not parse to a bean, the body is taken as a workflow body.
				if (data != null && data.getStr("link").contains("calendarEntity")) {
					return new CalendarRichtextMsgBody(json);
				}
				return new FlowRichtextMsgBody(json);
			}
		} catch (Exception e) {
			// After logging, control falls through to the text body below.
			EMLog.e(TAG, "cannot parse message body: " + body, e);
		}
		return new TextMessageBody(body);
	}

	/**
	 * img::&lt;FILE_ID&gt;::&lt;base64 thumbnail&gt;::&lt;local path&gt;::&lt;size&gt;
	 */
	private static MessageBody toImage(String body) {
		// split drops trailing empty fields, so part() reads any missing field as "". The size at
		// index 4 is not read.
		String[] parts = body.split(SEP);
		ImageMessageBody image = new ImageMessageBody();
		image.setRemoteUrl(part(parts, 1));
		image.setBase64(part(parts, 2));
		image.setLocalUrl(part(parts, 3));
		return image;
	}

	/**
	 * audio::aac::&lt;seconds&gt;::&lt;base64 of the clip&gt;::&lt;FILE_ID&gt;
	 */
	private static MessageBody toVoice(String body) {
		String[] parts = body.split(SEP);
		int length = 0;
		try {
			// A missing or bad length leaves 0 and does not reject the message.
			length = Integer.parseInt(part(parts, 2));
		} catch (NumberFormatException e) {
			EMLog.w(TAG, "bad voice length: " + part(parts, 2));
		}
		String remoteUrl = part(parts, 4);
		// The FILE_ID is passed as both of the first two constructor arguments.
		VoiceMessageBody voice = new VoiceMessageBody(remoteUrl, remoteUrl, length);
		voice.setBase64(part(parts, 3));
		return voice;
	}

	/**
	 * map::&amp;zoom=13&amp;markers=&lt;lng&gt;,&lt;lat&gt;&amp;address=&lt;address&gt;::&lt;address&gt;
	 */
	private static MessageBody toLocation(String body) {
		String attachment = body.substring("map::".length());
		String address = "";
		// The address runs from "&address=" up to the next "::". For example,
		// "map::&zoom=13&markers=116.4,39.9&address=X::X" gives address "X", longitude 116.4 and
		// latitude 39.9.
		int addressAt = attachment.indexOf("&address=");
		if (addressAt >= 0) {
			address = attachment.substring(addressAt + "&address=".length());
			int sep = address.indexOf(SEP);
			if (sep >= 0) {
				address = address.substring(0, sep);
			}
		}
		double latitude = 0;
		double longitude = 0;
		int markersAt = attachment.indexOf("markers=");
		if (markersAt >= 0) {
			String markers = attachment.substring(markersAt + "markers=".length());
			int end = markers.indexOf('&');
			if (end >= 0) {
				markers = markers.substring(0, end);
			}
			// Longitude comes first. A marker with no comma or with a non-number throws, and the
			// body falls back to text.
			String[] lngLat = markers.split(",");
			longitude = Double.parseDouble(lngLat[0]);
			latitude = Double.parseDouble(lngLat[1]);
		}
		return new LocationMessageBody(address, latitude, longitude);
	}

	/**
	 * file::{"FILE_ID","FILE_LOCAL","FILE_NAME","FILE_SIZE"}
	 */
	private static MessageBody toFile(String body) {
		// If the JSON cannot be read, the exception falls back to a text body.
		Bean data = JsonUtils.toBean(body.substring("file::".length()));
		NormalFileMessageBody file = new NormalFileMessageBody();
		file.setRemoteUrl(data.getStr("FILE_ID"));
		file.setLocalUrl(data.getStr("FILE_LOCAL"));
		file.setFileName(data.getStr("FILE_NAME"));
		file.setFileSize(data.getLong("FILE_SIZE"));
		return file;
	}

	private static String part(String[] parts, int index) {
		// An index past the end reads as "".
		return index < parts.length ? parts[index] : "";
	}
}
