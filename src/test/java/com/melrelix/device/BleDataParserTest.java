/*
 * Checks parseScanRecord on three records: service data after other structures, service data with
 * a lower-case input byte, and no service data at all, which must leave the key out.
 */
package com.melrelix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melrelix.device.parser.BleDataParser;

import org.junit.Test;

public class BleDataParserTest {

    @Test
    public void serviceDataIsUpperCaseHexWithTheUuidBytesFirst() throws Exception {
        // The walk skips the flags structure (length 2) and the name structure (length 3); the
        // zero length byte ends it.
        byte[] flagsNameAnd1802 = {2, 0x01, 0x06, 3, 0x09, 'K', 'y', 4, 0x16, 0x02, 0x18, 0x5A, 0, 0};
        assertEquals("02185A", BleDataParser.parseScanRecord(flagsNameAnd1802).getString("serviceData"));
        byte[] ffd1 = {9, 0x16, (byte) 0xD1, (byte) 0xFF, 1, 2, 3, 4, 5, (byte) 0xab};
        assertEquals("D1FF0102030405AB", BleDataParser.parseScanRecord(ffd1).getString("serviceData"));
        byte[] nameOnly = {2, 0x01, 0x06, 3, 0x09, 'K', 'y'};
        assertFalse(BleDataParser.parseScanRecord(nameOnly).has("serviceData"));
    }
}
