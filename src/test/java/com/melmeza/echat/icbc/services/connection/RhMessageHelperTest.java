package com.melmeza.echat.icbc.services.connection;

import static org.junit.Assert.assertEquals;

import com.melmeza.echat.icbc.services.msg.EMMessage.Type;
import com.melmeza.echat.icbc.services.msg.HybirdTextMsgBody;
import com.melmeza.echat.icbc.services.msg.ImageMessageBody;
import com.melmeza.echat.icbc.services.msg.LocationMessageBody;
import com.melmeza.echat.icbc.services.msg.MessageBody;
import com.melmeza.echat.icbc.services.msg.NormalFileMessageBody;
import com.melmeza.echat.icbc.services.msg.RichTextMsgBody;
import com.melmeza.echat.icbc.services.msg.VoiceMessageBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * strToMessageBody on each body the toSerialized methods write ("kind::payload"; an unknown kind is text).
 */
@RunWith(RobolectricTestRunner.class)
public class RhMessageHelperTest {

    /**
     * The input is the assertion message, so a failure names the body that parsed to the wrong
     * type.
     */
    private static MessageBody parse(String body, Type type) {
        MessageBody parsed = RhMessageHelper.strToMessageBody(body);
        assertEquals(body, type, parsed.getType());
        return parsed;
    }

    @Test
    public void parsesEveryKind() {
        // "a" is no known kind, so the whole string, "a::" prefix included, stays the text of a
        // TXT body.
        assertEquals("a::b c", ((com.melmeza.echat.icbc.services.msg.TextMessageBody) parse("a::b c", Type.TXT)).getMessage());
        ImageMessageBody image = (ImageMessageBody) parse("img::F1::QUJD::::30", Type.IMAGE);
        assertEquals("F1", image.getRemoteUrl());
        VoiceMessageBody voice = (VoiceMessageBody) parse("audio::aac::7::QUJD::F2", Type.VOICE);
        assertEquals(7, voice.getLength());
        // The markers pair is longitude first: "116.4,39.9" gives longitude 116.4 and latitude
        // 39.9. The address comes from the address= parameter.
        LocationMessageBody map = (LocationMessageBody) parse("map::&zoom=13&markers=116.4,39.9&address=北京::北京", Type.LOCATION);
        assertEquals("北京", map.getAddress());
        assertEquals(39.9, map.getLatitude(), 1e-9);
        assertEquals(116.4, map.getLongitude(), 1e-9);
        NormalFileMessageBody file = (NormalFileMessageBody) parse("file::{\"FILE_ID\":\"F3\",\"FILE_NAME\":\"a.txt\",\"FILE_SIZE\":12}", Type.FILE);
        assertEquals("a.txt", file.getFileName());
        assertEquals(12, file.getFileSize());
        assertEquals("F3", file.getRemoteUrl());
        // For these kinds only the parsed type is checked.
        parse("card::{\"USER_NAME\":\"张伟\"}", Type.CARD);
        assertEquals("http://x/", ((RichTextMsgBody) parse("richtext::{\"title\":\"t\",\"link\":\"http://x/\"}", Type.RICHTEXT)).getLink());
        assertEquals("T", ((HybirdTextMsgBody) parse("hybirdtext::T::正文::1::F1,F2", Type.HY_BIRDTEXT)).getTitle());
        parse("system::张伟加入了群", Type.SYSTEM);
        parse("app_richtext::{\"title\":\"新邮件\",\"link\":\"/mail/1\"}", Type.APP_RICHTEXT);
        parse("news_richtext::{\"title\":\"n\",\"datas\":\"{}\"}", Type.NEWS_RICHTEXT);
        parse("news_richtextlist::{\"title\":\"n\"}", Type.NEWS_RICHTEXTLIST);
        parse("flow_richtext::{\"title\":\"f\",\"link\":\"/flow/1\",\"datas\":\"{}\"}", Type.FLOW_RICHTEXT);
        // The same flow_richtext kind parses as CALENDAR_RICHTEXT when the link holds
        // "/calendarEntity/".
        parse("flow_richtext::{\"title\":\"c\",\"link\":\"/calendarEntity/1\",\"datas\":\"{}\"}", Type.CALENDAR_RICHTEXT);
    }
}
