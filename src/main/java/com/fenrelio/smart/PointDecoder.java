/*
 * Reads a latitude and longitude pair from a location's extra bytes or from its plain coordinates.
 * When extra bytes exist, their last 8 bytes hold a double that, times 8, gives the byte offset of
 * two consecutive doubles, latitude then longitude, read in native byte order.
 */
package com.fenrelio.smart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class PointDecoder {

    double[] decodePoint(SteerLocation location) {

        double[] latLng = new double[2];

        // Any other location type yields {0, 0}.
        if (location instanceof MapLocation) {

            byte[] extraBytes = ((MapLocation)location).getExtraBytes();

            if (extraBytes != null) {

                byte[] metaBytes = Arrays.copyOfRange(
                        extraBytes, extraBytes.length - 8, extraBytes.length);

                // A stored 2.0 gives offset 16, so latitude comes from bytes 16 to 23 and
                // longitude from 24 to 31.
                double offset = readDouble(metaBytes) * 8;

                byte[] latBytes = Arrays.copyOfRange(extraBytes, (int) offset, (int) offset + 8);
                byte[] lngBytes = Arrays.copyOfRange(extraBytes, (int) offset + 8, (int) offset + 16);

                latLng[0] = readDouble(latBytes);
                latLng[1] = readDouble(lngBytes);

            } else {

                latLng[0] = location.getLatitude();
                latLng[1] = location.getLongitude();
            }
        }

        return latLng;
    }

    @SuppressWarnings("SameParameterValue")
    private static double readDouble(byte[] bytes) {

        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getDouble();
    }

    double[] decodeBytes(byte[] extraBytes) {

        // Null bytes yield {0, 0}.
        double[] latLng = new double[2];

        if (extraBytes != null) {

            byte[] metaBytes = Arrays.copyOfRange(
                    extraBytes, extraBytes.length - 8, extraBytes.length);

            double offset = readDouble(metaBytes) * 8;

            byte[] latBytes = Arrays.copyOfRange(extraBytes, (int) offset, (int) offset + 8);
            byte[] lngBytes = Arrays.copyOfRange(extraBytes, (int) offset + 8, (int) offset + 16);

            latLng[0] = readDouble(latBytes);
            latLng[1] = readDouble(lngBytes);
        }

        return latLng;
    }
}
