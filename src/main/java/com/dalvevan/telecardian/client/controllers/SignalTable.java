/*
 * Keeps a signal as a list of blocks sorted by position, each covering samples start to getEnd()
 * inclusive. appendBlock adds blocks in order and plugs gaps with filler blocks marked by
 * timestamp -1, findBlock locates a position by binary search, and read splits a request across
 * consecutive blocks through SignalBlock.copyTo, which runs the onBlockLoad hook for unloaded
 * blocks.
 */
package com.dalvevan.telecardian.client.controllers;

import android.util.Log;

import java.util.ArrayList;

public class SignalTable {

    private static final String TAG = SignalTable.class.getSimpleName();

    /**
     * Sorted by start with gaps filled, as appendBlock arranges; findBlock's binary search depends
     * on that order.
     */
    protected final ArrayList<SignalBlock> blocks = new ArrayList<>();
    protected int channelCount = 1;

    private int countLoadedBlocks() {
        int count = 0;
        for (SignalBlock block : blocks) {
            if (block.loaded) {
                count++;
            }
        }
        return count;
    }

    /**
     * Вызывается перед чтением из незагруженного блока.
     *
     * @param signalBlock блок
     */
    protected void onBlockLoad(SignalBlock signalBlock) {
    }

    /**
     * Acts only when more than 10 blocks are loaded, then unloads at most one: the loaded block
     * farthest by index from currentBlockIndex, and only if it is more than 5 away. Example:
     * current 20 with 12, 28 and 30 loaded unloads 30 (distance 10). A tie keeps the lower index
     * because the test is strict.
     */
    protected void releaseFarthestBlock(int currentBlockIndex) {
        final int maxLoadedBlocks = 10;
        int countLoadedBlocks = countLoadedBlocks();
        if (countLoadedBlocks <= maxLoadedBlocks) {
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
            farthestLoadedBlock.unload();
        }
    }

    protected SignalBlock createBlock() {
        return new SignalBlock();
    }

    /**
     * Gap fillers are at most 10000 long. Example: last block ends at 99 and block.start is 25000,
     * so the fillers are 100..10099, 10100..20099, then 20100..25000, which the overlap step trims
     * to 20100..24999. A last block reaching into the new start is shortened to end just before
     * it; if that leaves length 0 or less it is only logged. On an empty list the block is added
     * alone.
     */
    protected void appendBlock(SignalBlock block) {
        if (blocks.size() > 0) {
            SignalBlock lastBlock = blocks.get(blocks.size() - 1);

            while (lastBlock.getEnd() < block.start - 1) {
                //add empty blocks

                SignalBlock emptyBlock = createBlock();

                emptyBlock.start = lastBlock.getEnd() + 1;

                // заполняем промежуток blockStart - (block.time - 1)
                emptyBlock.length = Math.min(block.start - lastBlock.getEnd(), 10000);
                emptyBlock.timestamp = -1;

                blocks.add(emptyBlock);
                lastBlock = emptyBlock;

            }

            if (lastBlock.getEnd() > block.start - 1) {
                int length = block.start - lastBlock.start;
                if (length > 0) {
                    Log.e(TAG, "length > 0");
                    lastBlock.length = length;
                } else {
                    Log.e(TAG, "length <= 0!");
                }
            }
        }

        blocks.add(block);

    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public class SignalBlock {
        public boolean loaded;
        public int start;
        public long timestamp;
        public int length;
        public final ArrayList channels = new ArrayList();


        /**
         * Inclusive end; a zero-length block gives start - 1.
         */
        public int getEnd() {
            return start + length - 1;
        }

        public void unload() {
            loaded = false;
            channels.clear();
        }

        /**
         * Reads from offset globalStart - start in the channel array. Returns 0 when length is not
         * positive or the block is still unloaded after onBlockLoad, so that hook must fill
         * channels and set loaded.
         */
        public int copyTo(int channel, int globalStart, int length, int [] buffer, int bufferStart) {
            if (!loaded) {
                onBlockLoad(this);
            }
            if (length <= 0 || !loaded) {
                return 0;
            }

            System.arraycopy(channels.get(channel), globalStart - start, buffer, bufferStart, length);

            return length;
        }
    }

    public int getEndTime() {
        return blocks.size() > 0 ? blocks.get(blocks.size() - 1).getEnd() : -1;
    }

    /**
     * end is exclusive: start 100 and end 150 give length 50 and getEnd() 149. Nothing changes
     * when the list is empty or end is before the last block's start.
     */
    public void setLastBlockEnd(int end) {
        if (blocks.size() > 0) {
            SignalBlock lastBlock = blocks.get(blocks.size() - 1);
            if (lastBlock.start <= end) {
                lastBlock.length = end - lastBlock.start;
            }
        }
    }

    private SignalBlock findBlock(int globalStart) {

        int fromIndex = 0;
        int toIndex = blocks.size() - 1;

        while (fromIndex <= toIndex) {
            int middleIndex = (toIndex - fromIndex) / 2 + fromIndex;
            SignalBlock block = blocks.get(middleIndex);
            if (globalStart < block.start) {
                // Крайняя правая точка не попадает в интервал
                toIndex = middleIndex - 1;
            } else if (globalStart > block.getEnd()) {
                // Крайняя левая точка не попадает в интервал
                fromIndex = middleIndex + 1;
            } else {
                // Крайние точки попали в интервал
                return block;
            }
        }
        return null;
    }

    /**
     * Example: blocks 0..99 and 100..199, globalStart 90, length 20 take 10 samples from the first
     * and 10 from the second. Returns the count placed so far when a position lies in no block,
     * otherwise length; copyTo's own count is not used.
     */
    public int read(int buffer[], int channel, int globalStart, int length) {
        int bufferStart = 0;

        int bufGlobalStart = globalStart;
        final int bufGlobalEnd = globalStart + length;
        SignalBlock block;
        while (bufGlobalStart < bufGlobalEnd) {
            //process single block
            block = findBlock(bufGlobalStart);
            if (block == null) {
                //failed to find block
                return bufferStart;
            }
            int blockReadStart = bufGlobalStart - block.start;
            int blockReadLength = Math.min(block.length - blockReadStart, bufGlobalEnd - bufGlobalStart);

            block.copyTo(channel, bufGlobalStart, blockReadLength, buffer, bufferStart);

            bufGlobalStart += blockReadLength;
            bufferStart += blockReadLength;
        }

        return length;
    }
}
