package com.melrelix.device.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the advertising structures of a scan record.
 */
public class BleDataParser {

    private static final int SERVICE_DATA_16_BIT = 0x16;

    /**
     * Returns "serviceData": the data of the 16-bit service-data structure in upper-case hex, UUID
     * bytes first as they come over the air (0x1802 gives "0218..."). Without one, the key is absent.
     */
    public static JSONObject parseScanRecord(byte[] scanRecord) {
        JSONObject result = new JSONObject();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xff;
            if (i + length >= scanRecord.length) break;
            if ((scanRecord[i + 1] & 0xff) == SERVICE_DATA_16_BIT) {
                StringBuilder hex = new StringBuilder();
                for (int j = i + 2; j <= i + length; j++) {
                    hex.append(String.format("%02X", scanRecord[j]));
                }
                try {
                    result.put("serviceData", hex.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            i += length + 1;
        }
        return result;
    }
}
