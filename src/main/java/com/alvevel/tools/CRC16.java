package com.alvevel.tools;

public class CRC16 {

    /**
     * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF) over the bytes of an
     * even-length hex string. Returns four upper-case hex digits, high byte first.
     */
    public static String getCRC16(String hex) {
        int crc = 0xFFFF;
        for (byte b : DataUtils.HexStringToArrayBytes(hex)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return String.format("%04X", crc);
    }
}
