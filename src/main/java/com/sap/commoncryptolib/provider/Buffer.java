package com.sap.commoncryptolib.provider;

import java.util.Arrays;

/**
 * A growing byte array. Created with a size, it is a fixed array of that size that native code
 * writes into; its first bytes are then read with {@link #get(int)}.
 */
final class Buffer {

	private byte[] data;
	private int length;

	Buffer() {
		this(0);
	}

	Buffer(int size) {
		data = new byte[size];
		length = size;
	}

	/** @return the backing array, of {@link #length()} bytes when bytes were added */
	byte[] get() {
		if (data.length != length) {
			data = Arrays.copyOf(data, length);
		}
		return data;
	}

	/** @return a copy of the first n bytes */
	byte[] get(int n) {
		return Arrays.copyOf(data, n);
	}

	void add(byte b) {
		add(new byte[] { b }, 0, 1);
	}

	void add(byte[] b, int offset, int len) {
		if (length + len > data.length) {
			data = Arrays.copyOf(data, Math.max(2 * data.length, length + len));
		}
		System.arraycopy(b, offset, data, length, len);
		length += len;
	}

	int length() {
		return length;
	}

	void reset() {
		Arrays.fill(data, (byte) 0);
		length = 0;
	}
}
