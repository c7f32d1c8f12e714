package com.velvono.xert.Receiver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the AD structures of a BLE advertisement (pre-Lollipop scan records): the local name and
 * the advertised service UUIDs.
 */
public class BleUtil {
    public static class BleAdvertisedData {
        private final List<UUID> mUuids;
        private final String mName;

        public BleAdvertisedData(List<UUID> uuids, String name) {
            mUuids = uuids;
            mName = name;
        }

        public List<UUID> getUuids() { return mUuids; }

        /**
         * Null when the advertisement carries no name.
         */
        public String getName() { return mName; }
    }

    /**
     * Each structure is [length][type][length-1 bytes]; a zero length ends the record. A complete
     * local name wins over a shortened one. 16- and 32-bit UUIDs are widened with the Bluetooth
     * base UUID.
     */
    public static BleAdvertisedData parseAdvertisedData(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        String name = null;
        if (advertisedData == null) return new BleAdvertisedData(uuids, name);

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get() & 0xFF;
            int end = buffer.position() + length - 1;
            switch (type) {
                case 0x02: // incomplete / complete list of 16-bit service UUIDs
                case 0x03:
                    while (end - buffer.position() >= 2) {
                        uuids.add(fromShort(buffer.getShort() & 0xFFFFL));
                    }
                    break;
                case 0x04: // 32-bit
                case 0x05:
                    while (end - buffer.position() >= 4) {
                        uuids.add(fromShort(buffer.getInt() & 0xFFFFFFFFL));
                    }
                    break;
                case 0x06: // 128-bit, least significant half first
                case 0x07:
                    while (end - buffer.position() >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
                case 0x08: // shortened / complete local name
                case 0x09:
                    if (type == 0x09 || name == null) {
                        byte[] bytes = new byte[end - buffer.position()];
                        buffer.get(bytes);
                        name = new String(bytes, StandardCharsets.UTF_8).trim();
                    }
                    break;
            }
            buffer.position(end);
        }
        return new BleAdvertisedData(uuids, name);
    }

    private static UUID fromShort(long value) {
        return new UUID(0x0000000000001000L | (value << 32), 0x800000805F9B34FBL);
    }
}
