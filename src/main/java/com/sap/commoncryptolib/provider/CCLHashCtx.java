/*
 * Wraps a native hash context: create builds it from a hash parameter and returns null on a zero
 * handle. more can be called repeatedly to feed data, getValue reads the result and reset clears
 * the context for reuse.
 */
package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;

class CCLHashCtx extends CCLObject {

	private static final long serialVersionUID = 1L;

	public static CCLHashCtx create(CCLAlgParamHash hash) {
		if (null == hash) { throw new IllegalArgumentException("Argument should not be null"); }
		long nativeHandle = jniNew(hash.handle);
		if (nativeHandle == 0) return null;
		return new CCLHashCtx(nativeHandle);
	}

	protected CCLHashCtx(long nativeHandle) {
		super(nativeHandle);
	}

	public void more(byte[] msg, int offset, int length) {
		jniMore(handle, msg, offset, length);
	}

	public void more(ByteBuffer bb) {
		int inPos = bb.position();
		int inLimit = bb.limit();

		// Direct buffers go straight to native code with their position and limit, then the whole
		// remaining range is marked consumed.
		if (bb.isDirect()) {
			jniMoreNIO(handle, bb, inPos, inLimit);
			bb.position(inLimit);
			return;
		}

		byte[] bIn = null;
		int bInOff = 0;
		int bInLen = inLimit - inPos;

		// For position 2, limit 10 and arrayOffset 4, hashing starts at array index 6 for 8 bytes;
		// the else branch copies the bytes instead, and get advances the position itself.
		if (bb.hasArray()) {
			bIn = bb.array();
			bInOff = inPos + bb.arrayOffset();
			bb.position(inLimit);
		} else {
			bIn = new byte[bInLen];
			bInOff = 0;
			bb.get(bIn, 0, bInLen);
		}
		more(bIn, bInOff, bInLen);
	}

	public byte[] getValue() {
		return jniGetValue(handle);
	}

	public void reset() {
		jniReset(handle);
	}

	private static native long jniNew(long handle);

	private static native void jniMore(long handle, byte[] data, int offset, int length) throws IllegalStateException;

	private static native void jniMoreNIO(long handle, ByteBuffer bb, int inPos, int inLimit) throws IllegalStateException;

	private static native byte[] jniGetValue(long handle) throws IllegalStateException;

	private static native void jniReset(long handle) throws IllegalStateException;

}
