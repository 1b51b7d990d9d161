/*
 * Keeps characters in a fixed array used as a double-ended ring, with the front at head and the
 * back at head + size, both wrapped by a bit mask. Pushing onto a full buffer overwrites the char
 * at the opposite end instead of growing.
 */
package com.mivorio.dev531164.app555919;

import java.util.NoSuchElementException;

/**
 * Ring buffer for characters.
 */
public final class CharRingBuffer {

    /**
     * Number of stored chars, from 0 up to buffer.length.
     */
    int size;
    private int head;
    private final char buffer[];
    /**
     * Equals buffer.length - 1. ANDing an index with it wraps the index, which works only because
     * the length is a power of two.
     */
    private int mask;

    public CharRingBuffer(int capacity) {

        // Round the capacity up to a power of two so indices can be masked
        if (capacity < 4) {
            capacity = 4;
        } else {
            // For example 5 becomes 4, the shifts set every lower bit to give 7, and the increment
            // yields 8; an exact 8 stays 8.
            capacity--;
            capacity |= capacity >>> 1;
            capacity |= capacity >>> 2;
            capacity |= capacity >>> 4;
            capacity |= capacity >>> 8;
            capacity |= capacity >>> 16;
            capacity++;
        }

        buffer = new char[capacity];
        mask = buffer.length - 1;

    }

    public int availableSpace() {
        return buffer.length - size;
    }

    public void pushFront(char e) {
        // When full, the new head slot holds the back char, so that char is overwritten and size
        // stays the same.
        buffer[head = (head - 1) & mask] = e;
        if (size != buffer.length) size++;
    }

    /**
     * Compares suffix against the last chars in the buffer, the back end.
     */
    public boolean endsWith(CharSequence suffix) {
        if (this.size < suffix.length()) return false;
        int len = suffix.length();
        int head = this.head;
        // Index of the first suffix char. For example, head 6, size 4, capacity 8 and suffix
        // length 2 give 8, which masks to slot 0.
        int start = (head + this.size - suffix.length());
        for (int i = 0; i < len; i++) {
            if (buffer[(start + i) & mask] != suffix.charAt(i)) return false;
        }
        return true;
    }

    public boolean endsWith(char[] suffix) {
        if (this.size < suffix.length) return false;
        int len = suffix.length;
        int head = this.head;
        int start = (head + this.size - suffix.length);
        for (int i = 0; i < len; i++) {
            if (buffer[(start + i) & mask] != suffix[i]) return false;
        }
        return true;
    }

    public char popFront() {
        if (size == 0) throw new NoSuchElementException();
        char d = buffer[head];
        head = (head + 1) & mask;
        --size;
        return d;
    }

    public boolean pushBack(char data) {
        int head = this.head;
        int index = (head + size) & mask;
        buffer[index] = data;
        // On a full buffer the write lands on the front slot, so head moves forward one place and
        // the old front char is lost.
        if (size == buffer.length) this.head = (head + 1) & mask;
        else size++;
        return true;
    }

    public char peekFirst() {
        // An empty buffer returns char 0, which a caller cannot tell apart from a stored 0.
        return size == 0 ? 0 : buffer[head];
    }

    public char peekLast() {
        return size == 0 ? 0 : buffer[(head + size - 1) & mask];
    }


    @Override
    public String toString() {
        char[] chars = new char[size];
        if (size > 0) {
            int head = this.head;
            int tail = (this.head + size) & mask;
            if (head < tail) {
                System.arraycopy(buffer, head, chars, 0, size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, chars, 0, size);
            } else if (head >= tail) {
                int len = buffer.length - head;
                System.arraycopy(buffer, head, chars, 0, len);
                System.arraycopy(buffer, 0, chars, len, tail);
            }
        }
        return new String(chars);
    }


}
