package com.peldavo.nplayer.net;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * A UPnP media renderer (device type 1), read from its device description XML: friendly name,
 * UDN and device type. The listener hears whether the description could be read.
 */
public class UPnPDevice implements NetworkDevice {

    public interface DeviceListener {
        void onSuccess(UPnPDevice device);

        void onError(UPnPDevice device, String domain, int errCode, String desc);
    }

    private String friendlyName;
    private String udn;
    private String type;

    public UPnPDevice(String description, DeviceListener listener) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(description));
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    if (tag.equals("friendlyName") && friendlyName == null)
                        friendlyName = text;
                    else if (tag.equals("UDN") && udn == null)
                        udn = text;
                    else if (tag.equals("deviceType") && type == null)
                        type = text;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            if (listener != null)
                listener.onError(this, "UPnPDevice", -1, e.getMessage());
            return;
        }
        if (listener == null)
            return;
        if (udn == null || type == null)
            listener.onError(this, "UPnPDevice", -1, "incomplete device description");
        else
            listener.onSuccess(this);
    }

    @Override
    public int getDeviceType() {
        return 1;
    }

    @Override
    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String getId() {
        return udn;
    }

    public String getUdn() {
        return udn;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UPnPDevice))
            return false;
        UPnPDevice other = (UPnPDevice) o;
        return String.valueOf(udn).equals(String.valueOf(other.udn)) && String.valueOf(type).equals(String.valueOf(other.type));
    }

    @Override
    public int hashCode() {
        return (udn + "::" + type).hashCode();
    }
}
