/*
 * Packs a latitude and longitude into a 2216-byte buffer of random bytes. The two values go into a
 * randomly chosen pair of 8-byte slots, and the slot index is recorded as a double at offset 2208.
 */
package com.fenrelio.smart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * @hide
 */
class PayloadEncoder {

    private final static Random random = new Random();

    static byte[] encodePoint(double latitude, double longitude) {
        // random padding; the slot index is stored at offset 2208, the coordinates in that slot
        byte[] payload = new byte[8 * 277];

        random.nextBytes(payload);

        // Index 274, the largest, writes longitude to bytes 2200 to 2207, just below 2208.
        int index = random.nextInt(275);

        // The int index is widened to a double, filling the last 8 bytes.
        byte[] indexBytes = doubleToBytes(index);

        byte[] latBytes = doubleToBytes(latitude);

        byte[] lonBytes = doubleToBytes(longitude);

        payload = copyInto(payload, 2208, indexBytes);

        payload = copyInto(payload, index * 8, latBytes);

        payload = copyInto(payload, (index + 1) * 8, lonBytes);

        return payload;
    }

    private static byte[] copyInto(byte[] source, int pos, byte[] bytes) {
        for (int i = 0; i < bytes.length; ++i) {
            source[i + pos] = bytes[i];
        }
        return source;
    }

    private static byte[] doubleToBytes(double value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);

        // Native byte order, so a reader must decode with the same order.
        buffer.order(ByteOrder.nativeOrder());

        buffer.putDouble(value);

        return buffer.array();
    }
}
