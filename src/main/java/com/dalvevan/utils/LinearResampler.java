/*
 * Converts int samples from one rate to another by linear interpolation, writing them as shorts at
 * absolute positions in a ShortBuffer.
 */
package com.dalvevan.utils;

import java.nio.ShortBuffer;

public abstract class LinearResampler {

    public static int resample(int[] input, int inputOffset, int inCount, int srcRate, ShortBuffer output, int outOffset, int destRate) {
        // Stops short of the last input sample so each output has a following sample to
        // interpolate toward. For example, 5 inputs converted from 8000 to 16000 give 16000 * 4 /
        // 8000 = 8 outputs.
        int outCount = destRate * (inCount - 1) / srcRate;
        for (int index = 0; index < outCount; index++) {

            float nominalPos = ((float) index) / ((float) destRate);
            int beforeIndex = (int) (nominalPos * (float) srcRate);
            int afterIndex = beforeIndex + 1;

            float beforePos = ((float) beforeIndex) / ((float) srcRate);
            float afterPos = ((float) afterIndex) / ((float) srcRate);

            int outputValue = input[beforeIndex + inputOffset];
            if (nominalPos - beforePos != 0.0f) {
                outputValue += ((nominalPos - beforePos) * (((float) (input[afterIndex + inputOffset] - outputValue)) / (afterPos - beforePos)));
            }

            output.put(index + outOffset, (short) outputValue);
        }
        return outCount;
    }
}
