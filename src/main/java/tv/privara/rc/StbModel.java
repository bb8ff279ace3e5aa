/*
 * Parses a JSON discovery message into a vendor and MAC pair, with the sender's IP address set
 * afterwards through the setter. Equality and the hash cover all three fields, so the same box
 * reported from two addresses counts as two entries. The IP should be set before the model goes
 * into a hashed set, because changing it afterwards changes the hash.
 */
package tv.privara.rc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of stb, received from devices in network
 */
public class StbModel {
    private static final String VENDOR_KEY = "vendor";
    private static final String MACADDRESS_KEY = "macaddr";

    private final String vendor;
    private final String macaddr;
    private String ipaddr;

    public StbModel(String data) throws JSONException {
        // data contained in received UDP packet
        JSONObject jsonData = new JSONObject(data);
        // If either key is missing, getString throws JSONException, so the constructor fails and
        // no partly filled model is returned.
        macaddr = jsonData.getString(MACADDRESS_KEY);
        vendor = jsonData.getString(VENDOR_KEY);
    }

    public String getVendor() {
        return vendor;
    }

    public String getMacaddr() {
        return macaddr;
    }

    public String getIpAddress() {
        return ipaddr;
    }

    public void setIpAddress(String ip) {
        this.ipaddr = ip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StbModel stbModel = (StbModel) o;

        if (vendor != null ? !vendor.equals(stbModel.vendor) : stbModel.vendor != null) return false;
        if (macaddr != null ? !macaddr.equals(stbModel.macaddr) : stbModel.macaddr != null)
            return false;
        // The IP takes part in equality, so only vendor, MAC and IP matching together make two
        // models equal.
        return ipaddr != null ? ipaddr.equals(stbModel.ipaddr) : stbModel.ipaddr == null;

    }

    @Override
    public int hashCode() {
        int result = vendor != null ? vendor.hashCode() : 0;
        result = 31 * result + (macaddr != null ? macaddr.hashCode() : 0);
        result = 31 * result + (ipaddr != null ? ipaddr.hashCode() : 0);
        return result;
    }
}
