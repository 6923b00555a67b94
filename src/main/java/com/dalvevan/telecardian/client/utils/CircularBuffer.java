package com.dalvevan.telecardian.client.utils;

import java.util.Arrays;

/**
 * Кольцевой буффер фиксированной длины
 */
public class CircularBuffer {

    /**
     * allocate must run first. capacity is still 0 here, so a fresh array is made.
     */
    public CircularBuffer(int capacity) {
        allocate(capacity);
        reset();
    }

    /**
     * Указатель в потоке записи
     */
    private int writePos;

    /**
     * Указатель в потоке чтения
     */
    private int readPos;

    /**
     * Всего записано
     */
    private int written;

    /**
     * Буфер данных
     */
    private int[] buffer;

    /**
     * Величина ёмкости буфера
     */
    private int capacity;

    /**
     * Сброс состояния буфера
     */
    public void reset() {
        writePos = 0;
        readPos = 0;
        written = 0;
    }

    /**
     * Allocates specified amount of values for internal buffer. If given capacity is smaller than
     * current capacity then the internal buffer will be shrinked, otherwise it will be expanded.
     * <p>
     * If the object shrinks its internal buffer then it may loose some of the unused values. If that
     * data is important then the user shall retrieve it before shrinking.
     *
     * @param capacity amount of values to allocate
     */
    public void allocate(int capacity)  {
        if (this.capacity==0) {
            buffer = new int[capacity];
        } else {
            // Keeps the first min(old, new) values. Positions are not reset, and they are taken
            // modulo the new capacity, so stored values map to different slots.
            buffer = Arrays.copyOf(buffer, capacity);
        }

        this.capacity = capacity;
    }

    /**
     * Записывает данные в буфер. При записи передаётся сдвиг и длина данных в массиве.
     * @param in в входной массив
     * @param offset указатель начала записи в массиве данных
     * @param inCount количество записываемых данных
     * @return возвращает количество записанных данных, или 0, если переполнение
     */
    public int write(final int[] in, final int offset, int inCount) {
        int count = inCount;
        // A write larger than capacity is rejected whole. Nothing is stored.
        if (count > capacity)
        {
            // слишком много данных
            return 0;
        }

        // writePos, readPos and written are absolute counts that never wrap. The physical slot is
        // position % capacity. For example, with capacity 100, writePos 95 and 10 values, slots
        // 95..99 and 0..4 are filled and writePos becomes 105.
        if (writePos >= 0 && count >= 0 && count + writePos > 0) {

            // общее количество записанных данных
            if (count + writePos > written) {
                // written keeps the highest position ever reached.
                written = count + writePos;
            }
            // текущая позиция относительно размера буфера
            int sampIdx = writePos % capacity;
            // количество элементов до конца буфера
            int partLen = capacity - sampIdx;
            // записываем данные
            if (count <= partLen) {
                System.arraycopy(in, offset, buffer, sampIdx, count);
            } else {
                System.arraycopy(in, offset, buffer, sampIdx, partLen);
                System.arraycopy(in, offset + partLen, buffer, 0, count - partLen);
            }
            writePos += count;
            return count;
        }

        // нет данных для записи
        return 0;

    }
    /**
     * Читает из буфер указанное количество данных
     * @param out выходной массив
     * @param outCount количество читаемых элементов
     * @return количество элементов, которое удалось реально прочитать
     */
    public int read(int[] out, int outCount) {

        int count = outCount;

        if (count > capacity)
        {
            // нельзя читать больше чем в капасити
            count = capacity;
        }

        // If unread data exceeds capacity, older values were overwritten. read returns 0 and
        // leaves readPos unchanged until setReadPos moves it forward.
        if ((written - readPos) > capacity)
        {
            return 0;
        }

        if(count > out.length) {
            count = out.length;
        }

        // где можно читать
        if ((readPos >= 0) && (count >= 0))	{
            // сколько всего можно прочитать
            int nAvailable = written - readPos;
            // 0 элементов доступно
            if(nAvailable <= 0) {
                return 0;
            }

            // выравниваем размер до фактически доступного
            if (nAvailable < count) {
                count = nAvailable;
            }

            // Same wrap split as write: the tail of the array first, then from slot 0.
            int sampIdx = readPos % capacity;
            int partLen = capacity - sampIdx;
            if (partLen >= count) {
                System.arraycopy(buffer, sampIdx, out, 0, count);
            } else {
                System.arraycopy(buffer, sampIdx, out, 0, partLen);
                System.arraycopy(buffer, 0, out, partLen, count - partLen);
            }

            readPos += count;
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Возвращает текущий индекс записи данных. Фактическая позиция это индекс записи MOD размер буфера.
     * @return текущий индекс данных
     */
    public int getWritePos() {
        return writePos;
    }
    /**
     * Устанавливает индекс чтения данных, но !!! не проверяет переполнены ли данные !!!
     * @param pos новый индекс чтения
     */
    public void setReadPos(int pos)	{
        // For example, getWritePos() - n positions the reader to get the last n values, as long as
        // n is at most capacity.
        readPos = pos;
    }


}
