/*
 * Generic block table with the same position-sorted list and gap filling, but blocks hold
 * per-channel T[] arrays and the copying lives in the table, where subclasses can override
 * copyFromBlock, copyExtra and onBlockLoad. read copies through copyFromBlock; readFromStart backs
 * up to an earlier timestamped block and copies forward through copyExtra. Unloading is gated by
 * updateCount, which subclasses raise with incrementUpdateCount and each unload lowers by one.
 */
package com.dalvevan.telecardian.client.controllers;

import android.util.Log;

import java.util.ArrayList;

public class SignalTableT<T> {

    /**
     * Static, so it cannot reach the table's hooks; loading is driven from copyFromBlock instead.
     */
    public static class SignalBlock<T> {
        public boolean loaded;
        public int start;
        public long timestamp;
        public int length;
        public final ArrayList<T[]> channels = new ArrayList<>();


        public int getEnd() {
            return start + length - 1;
        }

        public void unload() {
            loaded = false;
            channels.clear();
        }

    }
    private static final String TAG = SignalTableT.class.getSimpleName();

    protected final ArrayList<SignalBlock<T>> blocks = new ArrayList<>();
    protected int channelCount = 1;
    private int updateCount = 0;

    /**
     * Calls onBlockLoad once for an unloaded block without rechecking loaded. Returns 0 if the
     * channel has no array, as after unload clears them, or if the offset globalStart - start is
     * at or past the array length; otherwise copies length items and returns length.
     */
    protected int copyFromBlock(SignalBlock<T> signalBlock, int channel, int globalStart, int length, T[] buffer, int bufferStart) {
        if (!signalBlock.loaded) {
            onBlockLoad(signalBlock);
        }
        if (channel >= signalBlock.channels.size()) {
            Log.e(TAG, "channel >= signalBlock.channelList.size()");
            return 0;
        }
        T[] channelSamples = signalBlock.channels.get(channel);

        int startPos = globalStart - signalBlock.start;
        int maxCopyCount = channelSamples.length;
        if (maxCopyCount - startPos <= 0) {
            Log.e(TAG, "get(channel).length -  <= 0");
            return 0;
        }

        System.arraycopy(signalBlock.channels.get(channel), startPos, buffer, bufferStart, length);
        return length;
    }

    /**
     * Copy hook for readFromStart; this version copies nothing and returns 0.
     */
    protected int copyExtra(SignalBlock<T> signalBlock, int channel, int globalStart, int length, T[] buffer, int bufferStart) {
        return 0;
    }

    protected final void incrementUpdateCount() {
        updateCount++;
    }

    /**
     * Вызывается перед чтением из незагруженного блока.
     *
     * @param signalBlock блок
     */
    protected void onBlockLoad(SignalBlock<T> signalBlock) {
    }

    /**
     * Gated by the update count, not by how many blocks are loaded: runs only while updateCount
     * exceeds 100, then unloads at most one block, the loaded one farthest by index from
     * currentBlockIndex and more than 5 away, lowering updateCount by one.
     */
    protected void releaseFarthestBlock(int currentBlockIndex) {
        final int maxUpdateCount = 100;
        if (updateCount <= maxUpdateCount) {
            return;
        }
        SignalBlock farthestLoadedBlock = null;
        final int minDistance = 5;
        int maxDistance = minDistance;

        for (int i = 0; i < blocks.size(); i++) {
            if (i != currentBlockIndex && blocks.get(i).loaded) {
                int distance = Math.abs(i - currentBlockIndex);
                if (distance > maxDistance) {
                    farthestLoadedBlock = blocks.get(i);
                    maxDistance = distance;
                }
            }
        }
        if (farthestLoadedBlock != null) {
            updateCount--;
            farthestLoadedBlock.unload();
        }
    }

    private SignalBlock createBlock() {
        return new SignalBlock();
    }

    /**
     * Also fills from position 0 when the list is empty, and each filler ends exactly at
     * block.start - 1. Example: empty list, block.start 25000 gives fillers 0..9999, 10000..19999
     * and 20000..24999. With block.start 0 a zero-length filler still goes first.
     */
    protected void appendBlock(SignalBlock<T> block) {
        SignalBlock<T> lastBlock;
        if (blocks.size() > 0) {
            lastBlock = blocks.get(blocks.size() - 1);
        } else {
            lastBlock = null;
        }

        while (lastBlock == null || lastBlock.getEnd() < block.start - 1) {
            //add empty blocks

            SignalBlock<T> emptyBlock = createBlock();

            emptyBlock.start = lastBlock != null ? lastBlock.getEnd() + 1 : 0;

            // заполняем промежуток blockStart - (block.time - 1)
            emptyBlock.length = Math.min(block.start - emptyBlock.start, 10000);
            emptyBlock.timestamp = -1;

            blocks.add(emptyBlock);
            lastBlock = emptyBlock;

        }

        // A previous block reaching into the new start is cut to end at block.start - 1; a
        // non-positive result is only logged and the overlap stays.
        if (lastBlock.getEnd() >= block.start) {
            int length = block.start - lastBlock.start;
            if (length > 0) {
                Log.e(TAG, "length > 0 " + block.start +" "+lastBlock.start);
                lastBlock.length = length;
            } else {
                Log.e(TAG, "length <= 0!");
            }
        }

        blocks.add(block);

    }

    public int getEndTime() {
        return blocks.size() > 0 ? blocks.get(blocks.size() - 1).getEnd() : -1;
    }

    /**
     * Same binary search as the untyped table but returns the index, or -1 when the position is in
     * no block.
     */
    private int findBlockIndex(int globalStart) {

        int fromIndex = 0;
        int toIndex = blocks.size() - 1;

        while (fromIndex <= toIndex) {
            int middleIndex = (toIndex - fromIndex) / 2 + fromIndex;
            SignalBlock<T> block = blocks.get(middleIndex);
            if (globalStart < block.start) {
                // Крайняя правая точка не попадает в интервал
                toIndex = middleIndex - 1;
            } else if (globalStart > block.getEnd()) {
                // Крайняя левая точка не попадает в интервал
                fromIndex = middleIndex + 1;
            } else {
                return middleIndex;
            }
        }
        return -1;
    }


    /**
     * Returns the sum of what copyFromBlock reported, stopping at the first position that lies in
     * no block.
     */
    public int read(T[] buffer, int channel, int globalStart, int length) {
        int bufferStart = 0;

        int bufGlobalStart = globalStart;
        final int bufGlobalEnd = globalStart + length;
        while (bufGlobalStart < bufGlobalEnd) {
            //process single block
            int blockIndex = findBlockIndex(bufGlobalStart);
            if (blockIndex < 0 || blockIndex >= blocks.size()) {
                //failed to find block
                break;
            }
            SignalBlock<T> block = blocks.get(blockIndex);

            int blockReadLength = Math.min(bufGlobalEnd - bufGlobalStart, block.start + block.length - bufGlobalStart);

            int copied = copyFromBlock(block, channel, bufGlobalStart, blockReadLength, buffer, bufferStart);

            bufGlobalStart += blockReadLength;
            bufferStart += copied;
        }

        return bufferStart;
    }

    /**
     * Finds the block holding globalStart, then steps back to the nearest earlier block with
     * timestamp above 0; if that search reaches index 0 the holding block is used instead. Copying
     * starts at the chosen block's start when it ends before globalStart, so the buffer must hold
     * everything from there. Example: blocks 0..99 (ts -1), 100..199 (ts 5), 200..299 (ts -1),
     * globalStart 250, length 10: copying covers 100..259, 160 positions, through copyExtra.
     */
    public int readFromStart(T[] buffer, int channel, int globalStart, int length) {
        final int bufGlobalEnd = globalStart + length;
        int blockIndex = findBlockIndex(globalStart);
        if (blockIndex < 0 || blockIndex >= blocks.size()) {
            //failed to find block
            return 0;
        }
        SignalBlock<T> block = blocks.get(blockIndex);

        // ищем ближайший предыдущий блок с отметкой времени
        while (blockIndex > 0) {
            blockIndex--;
            block = blocks.get(blockIndex);
            if (block.timestamp > 0) {
                break;
            }
        }
        if (blockIndex <= 0) {
            blockIndex = findBlockIndex(globalStart);
            block = blocks.get(blockIndex);
        }

        int bufferStart = 0;
        int bufGlobalStart = block.getEnd() < globalStart ? block.start : globalStart;
        while (bufGlobalStart < bufGlobalEnd) {
            //process single block
            if (block == null) {
                //failed to find block
                break;
            }

            int blockReadLength = Math.min(bufGlobalEnd - bufGlobalStart, block.start + block.length - bufGlobalStart);

            int copied = copyExtra(block, channel, bufGlobalStart, blockReadLength, buffer, bufferStart);

            bufGlobalStart += blockReadLength;
            bufferStart += copied;

            // Each step looks up the block at the next position and stops once that position lies
            // in no block.
            blockIndex = findBlockIndex(bufGlobalStart);
            if (blockIndex < 0) {
                //блоки не найдены
                break;
            }
            block = blocks.get(blockIndex);
        }


        return bufferStart;
    }
}
