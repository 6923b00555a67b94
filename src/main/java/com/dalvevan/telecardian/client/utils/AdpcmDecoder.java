package com.dalvevan.telecardian.client.utils;

/**
 * Декодер сигнала, сжатого в ADPCM
 */
public class AdpcmDecoder {

    /**
     * Таблица изменения предсказания
     */
    public static final int[] stepSizeTable = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
            2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026,
            4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818,
            18500, 20350, 22385, 24623, 27086, 29794, 32767};
    /* шаг адаптации величины предсказания */
    public static final int[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8};
    /**
     * Индекс заголовка
     * <p/>
     * header[0] = (predictor & 0xFF00) >> 8
     * header[1] = (predictor & 0x00FF)
     * header[2] = step_index
     * header[3] = Резервный
     */
    private static final int HEADER_POS_PREDICTOR_HI = 0;
    private static final int HEADER_POS_PREDICTOR_LOW = 1;
    private static final int HEADER_POS_STEP_INDEX = 2;
    private static final byte HEADER_LEN = 4;

    /**
     * Один фрэйм ADPCM
     * Включает в себя предсказанное значение и индекс изменения предсказания.
     */
    private static class AdpcmState {
        /**
         * текущее предсказание [-32768 : 32767]
         */
        public int predictor;
        /*
         * текущий индекс ([0:88])
         */
        public int stepIndex;
    }

    /**
     * Преобразование одной nibble, соответствующей одному отсчёту ADPCM в один отсчёт PCM
     *
     * @param state  хранит текущее значение предсказания и индекс
     * @param nibble входное значение, 0..15
     * @return выходное 16-bit значение, или 0, если индекс вне таблицы
     */
    public static int decodeNibble(final AdpcmState state, int nibble) {
        int step;
        int diffq;
        int sign;

        // Индекс вне таблицы предсказаний
        if (state.stepIndex < 0 || state.stepIndex > 88) {
            // The state is left untouched, so once the index is out of range every later nibble
            // also decodes to 0.
            return 0;
        }

        // The valid indices 0..88 match the 89 entries of stepSizeTable.
        step = stepSizeTable[state.stepIndex];

        // The step is read before the index moves, so this nibble is scaled by the old step. Only
        // the three magnitude bits pick the index change, so the 8 entries of indexTable cover
        // every nibble.
        state.stepIndex += indexTable[nibble & 0x7];
        // Проверка на границы таблицы предсказаний
        if (state.stepIndex < 0) {
            state.stepIndex = 0;
        } else if (state.stepIndex > 88) {
            state.stepIndex = 88;
        }

        sign = nibble & 0x08;
        // The difference starts at step/8, then adds step, step/2 and step/4 for bits 2, 1 and 0.
        // For example, step 16 and nibble 0x5 give 2 + 16 + 4 = 22. Bit 3 set subtracts it
        // instead.
        diffq = step >> 3;

        if ((nibble & 0x04) > 0) {
            diffq += step;
        }
        if ((nibble & 0x02) > 0) {
            diffq += (step >> 1);
        }
        if ((nibble & 0x01) > 0) {
            diffq += (step >> 2);
        }
        if (sign > 0) {
            state.predictor -= diffq;
        } else {
            state.predictor += diffq;
        }

        /* Проверка на границы */
        state.predictor = clamp16(state.predictor);

        return (state.predictor);
    }

    /**
     * Ограничение значения диапазоном 16-bit [-32768 : 32767]
     *
     * @param clamp исходное значение
     * @return ограниченное значение
     */
    public static int clamp16(int clamp) {
        if (clamp > 32767) {
            return 32767;
        }
        return Math.max(clamp, -32768);
    }

    /**
     * Декодирование ADPCM-сжатых данных
     *
     * @param in      входной массив
     * @param inCount количество байт во входном массиве
     * @return декодированные данные в массиве PCM
     */
    public static int[] decode(final byte[] in, final int inCount) {
        AdpcmState state = new AdpcmState();

        // inCount must be at least HEADER_LEN, or the array size below goes negative and the
        // allocation throws. With exactly HEADER_LEN bytes the result is an empty array.
        int count = inCount - HEADER_LEN;
        count *= 2; // в каждом байте 2 nibble

        final int[] out = new int[count];

        if (inCount > HEADER_LEN) {
            // The high byte is sign-extended by the shift, so header bytes 0xFF, 0x38 give a
            // predictor of -200.
            state.predictor = (in[HEADER_POS_PREDICTOR_HI] << 8) | (in[HEADER_POS_PREDICTOR_LOW] & 0xFF);
            // The byte is signed. A value outside 0..88 makes every sample of the block decode to
            // 0.
            state.stepIndex = in[HEADER_POS_STEP_INDEX];

            int inPos = HEADER_LEN;
            int outPos = 0;
            while (inPos < inCount) {
                // The high nibble is the earlier sample. Each input byte yields two outputs.
                out[outPos] = AdpcmDecoder.decodeNibble(state, (in[inPos] >> 4) & 0x0F);
                out[outPos + 1] = AdpcmDecoder.decodeNibble(state, in[inPos] & 0x0F);
                outPos += 2;
                inPos++;
            }
        }

        return out;
    }

    /*
     * Многоканальные данные: сначала заголовки всех каналов по HEADER_LEN байт,
     * затем байты каналов, чередующиеся по одному.
     */
    public static int[][] decodeChannels(final byte[] in, final int NUM_CHANNELS, final int inCount) {

        final int[][] out = new int[NUM_CHANNELS][];

        // Input is split evenly. Each channel gets inCount / NUM_CHANNELS bytes, its 4-byte header
        // included. For example, 2 channels and 108 bytes give 54 bytes and 100 samples per
        // channel.
        int outCount = inCount * 2 / NUM_CHANNELS;// размер выходного массива

        // количество байт одного канала
        int channelDataSize = inCount / NUM_CHANNELS;
        // One scratch array serves every channel. decode only reads it and returns a fresh array,
        // so reuse does not mix channels.
        byte[] channelData = new byte[channelDataSize];

        // раскладываем отсчёты многоканального сигнала
        for (int i = 0; i < NUM_CHANNELS; i++) {
            // копируем заголовок данного канала
            System.arraycopy(in, i * HEADER_LEN, channelData, 0, HEADER_LEN);

            // копируем тело данного канала
            for (int j = HEADER_LEN; j < channelDataSize; j++) {
                // Byte j of channel i sits at NUM_CHANNELS * j + i. Starting j at HEADER_LEN lands
                // just past all the headers: with 2 channels, channel 1's first data byte is index
                // 9.
                int counter = NUM_CHANNELS * j + i;
                channelData[j] = in[counter];
            }

            out[i] = decode(channelData, channelDataSize);
        }
        return out;
    }


}
