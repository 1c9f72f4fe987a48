package com.fenrelio.smart;

import android.hardware.SensorManager;

/**
 * Compatibility helper class for rotation matrix computation. By default
 * the {@link SensorManager} variant is used; once it throws, a fallback
 * computation is used from then on.
 */
final class RotationMatrixHelper {

    /**
     * Once set it stays set for the process, so later calls go straight to the fallback.
     */
    public static boolean useFallback = false;

    public static void computeRotationMatrix(float[] R, float[] values) {
        if (!useFallback) {
            try {
                SensorManager.getRotationMatrixFromVector(R, values);
                return;
            } catch (Exception e) {
                useFallback = true;
            }
        }

        float x = values[0];
        float y = values[1];
        float z = values[2];
        float w;

        // Use the scalar component when given, otherwise derive it
        if (values.length >= 4) {
            w = values[3];
        } else {
            // For a unit quaternion w is sqrt(1 - x² - y² - z²); a non-positive remainder from
            // rounding gives w = 0.
            float q = 1 - x * x - y * y - z * z;
            if (q > 0) {
                w = (float) Math.sqrt(q);
            } else {
                w = 0;
            }
        }

        float xx = 2 * x * x;
        float yy = 2 * y * y;
        float zz = 2 * z * z;
        float xy = 2 * x * y;
        float wz = 2 * z * w;
        float xz = 2 * x * z;
        float wy = 2 * y * w;
        float yz = 2 * y * z;
        float wx = 2 * x * w;

        // R holds either a 3x3 (9 elements) or a 4x4 (16 elements) matrix
        if (R.length == 9) {
            R[0] = 1 - yy - zz;
            R[1] = xy - wz;
            R[2] = xz + wy;
            R[3] = xy + wz;
            R[4] = 1 - xx - zz;
            R[5] = yz - wx;
            R[6] = xz - wy;
            R[7] = yz + wx;
            R[8] = 1 - xx - yy;
        } else if (R.length == 16) {
            R[0] = 1 - yy - zz;
            R[1] = xy - wz;
            R[2] = xz + wy;
            R[3] = 0;
            R[4] = xy + wz;
            R[5] = 1 - xx - zz;
            R[6] = yz - wx;
            R[7] = 0;
            R[8] = xz - wy;
            R[9] = yz + wx;
            R[10] = 1 - xx - yy;
            R[11] = 0;
            R[12] =
            R[13] =
            R[14] = 0;
            R[15] = 1;
        }
    }
}
