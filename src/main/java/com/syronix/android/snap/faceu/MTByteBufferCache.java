/*
 * Keeps a pool of native-order ByteBuffers, on the heap or direct depending on the mode, limited
 * to maxCount entries. acquire hands out the first unused entry, growing it when too small, or
 * appends a new one. release marks a buffer unused by matching its reference, and destroy drops
 * the whole pool. Every public operation locks on the cache itself.
 */
package com.syronix.android.snap.faceu;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MTByteBufferCache {

    public enum BufferMode {
        NORMAL, DIRECT
    };


    private enum BufferState {
        IVALID, USEING, UNUSED
    };

    /**
     * Wraps one pooled buffer and its state. A new entry starts in use, and index is its 1-based
     * position in the pool.
     */
    private class CacheEntry {
        public ByteBuffer buffer = null;
        public int capacity = 0;
        public BufferState state = BufferState.IVALID;
        public int index = 0;

        public CacheEntry(int length) {
            if (BufferMode.NORMAL == mode) {
                this.buffer = ByteBuffer.allocate(length);
            } else {
                this.buffer = ByteBuffer.allocateDirect(length);
            }

            this.buffer.order(ByteOrder.nativeOrder());
            this.buffer.position(0);

            this.capacity = length;
            this.state = BufferState.USEING;
        }

        /**
         * Replaces the buffer outright, so the old contents are lost.
         */
        public int reallocate(int length) {
            if (BufferMode.NORMAL == mode) {
                this.buffer = ByteBuffer.allocate(length);
            } else {
                this.buffer = ByteBuffer.allocateDirect(length);
            }

            this.buffer.order(ByteOrder.nativeOrder());
            this.buffer.position(0);

            this.capacity = length;
            this.state = BufferState.USEING;
            return this.capacity;
        }


        public void reset() {
            this.buffer = null;
            this.capacity = 0;
            this.state = BufferState.IVALID;
        }

        public int getCapacity() {
            return capacity;
        }
    }

    private List<CacheEntry> entries;
    /**
     * A non-positive maxCount passed to the constructor leaves the pool unlimited.
     */
    private int maxCount = Integer.MAX_VALUE;
    private BufferMode mode = BufferMode.NORMAL;

    public MTByteBufferCache(BufferMode mode, int maxCount) {
        setMode(mode);
        if (maxCount > 0) this.maxCount = maxCount;
        this.entries = new ArrayList<CacheEntry>();

    }

    /**
     * Returns null after destroy, or when the pool is full and no entry is free. A reused entry
     * that is large enough is returned as its last user left it. For example, a free 100-byte
     * entry asked for 200 bytes is reallocated to 200 with position 0.
     */
    public ByteBuffer acquire(int length) {
        synchronized (this) {
            if (this.entries == null) return null;
            CacheEntry entry = null;
            for (int i = 0; i < this.entries.size(); i++) {
                entry = this.entries.get(i);
                if (entry != null && BufferState.UNUSED == entry.state) {
                    if (entry.getCapacity() < length) {
                        entry.reset();
                        entry.reallocate(length);
                        Log.i("MTByteBufferCache",
                                "alloc: reallc length:" + length);
                    }
                    entry.state = BufferState.USEING;
                    Log.i("MTByteBufferCache",
                            "alloc: USE : size:" + entries.size() + " index,"
                                    + entry.index);
                    break;
                }
                // Cleared so that finishing the loop without a free entry leaves null for the
                // growth check below.
                entry = null;
            }

            if (entry == null && this.entries.size() < maxCount) {
                entry = new CacheEntry(length);
                this.entries.add(entry);
                entry.index = this.entries.size();
                Log.i("MTByteBufferCache", "alloc new: index=size:"
                        + entry.index);
            }

            return entry != null ? entry.buffer : null;
        }
    }

    /**
     * Matches by reference, so a buffer the pool did not hand out is ignored. It returns 0 in
     * every case.
     */
    public int release(ByteBuffer buffer) {
        synchronized (this) {
            if (this.entries == null) return 0;
            CacheEntry entry = null;
            for (int i = 0; i < this.entries.size(); i++) {
                entry = this.entries.get(i);
                if (buffer == entry.buffer) {
                    entry.state = BufferState.UNUSED;
                    Log.i("MTByteBufferCache",
                            "alloc: UNUSED : size:" + entries.size() + " index,"
                                    + entry.index);
                    break;
                }
            }
            return 0;
        }
    }

    /**
     * Marks every entry free without touching the buffers, so one still held by a caller can be
     * handed to the next acquire.
     */
    public void releaseAll() {
        synchronized (this) {
            if (this.entries == null) return;
            for (int i = 0; i < this.entries.size(); i++) {
                CacheEntry entry = this.entries.get(i);
                entry.state = BufferState.UNUSED;
            }
        }
    }

    public void destroy() {
        synchronized (this) {
            for (int i = 0; i < this.entries.size(); i++) {
                CacheEntry entry = this.entries.get(i);
                entry.buffer = null;
            }
            this.entries.clear();
            // After this, acquire returns null and release and releaseAll do nothing.
            this.entries = null;
        }
    }

    /**
     * Affects only buffers allocated after the change.
     */
    public void setMode(BufferMode mode) {
        this.mode = mode;
    }

}
