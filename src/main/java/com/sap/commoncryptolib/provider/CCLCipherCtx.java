package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Context object for resumable symmetric en/decryption, i.e.
 * encryption or decryption of large volumes of data can be split into steps.
 * 
 */
final class CCLCipherCtx extends CCLObject {

	private static final long serialVersionUID = 1L;

	protected CCLAlgParamCipher param;

	/**
	 * creates a symmetric en/decryption context as specified by the given parameter instance.
	 * 
	 * @param cipher
	 *            configuration parameter specifying the en/decryption
	 * @param isEncryption
	 *            working mode, can be encryption or decryption
	 * @return newly created symmetruc en/decryption context instance.
	 */
	public static CCLCipherCtx create(CCLAlgParamCipher cipher, boolean isEncryption) {
		// Only a null parameter is rejected here. The native handle is wrapped as returned.
		if (null == cipher) { throw new IllegalArgumentException("Argument should not be null"); }
		long nativeHandle = jniNew(cipher.handle, isEncryption);
		return new CCLCipherCtx(nativeHandle, cipher);
	}

	/**
	 * @param nativeHandle
	 * @param cipher
	 */
	protected CCLCipherCtx(long nativeHandle, CCLAlgParamCipher cipher) {
		super(nativeHandle);
		// Kept so setKey(byte[]) can build a secret key for the same algorithm as this context.
		param = cipher;
	}

	/**
	 * Continues en/decryption of the given plain/cipher text. In case output buffer size is not enough and exception is thrown and nothing is
	 * processed. Therefore, just call it again to get back input being in the input buffer.
	 * 
	 * @param input
	 *            plain/cipher text which is to be encrypted/decrypted.
	 * @param inputOffset
	 *            starting position of input data
	 * @param inputLength
	 *            length of input data starting from the given inputOffset
	 * @param output
	 *            cipher/plain text buffer where en/decrypted text is stored
	 * @param outputOffset
	 *            starting position of output data
	 * @return length of en/decrypted output.
	 * @throws IllegalStateException
	 *             if buffer size is not enough or if underlying cryptolib has been stopped or if input data are not consumed or not any more available
	 */
	public int more(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalStateException {
		return jniMore(handle, input, inputOffset, inputLength, output, outputOffset);
	}

	public int more(ByteBuffer input, ByteBuffer output) throws ShortBufferException {
		int inPos = input.position();
		int inLimit = input.limit();
		int outPos = output.position();
		int outLimit = output.limit();
		int resultSize = 0;

		// Native code reads and writes in place only when both buffers are direct. A mixed pair
		// falls through to the array path below. On this path, all input counts as consumed, and
		// output advances by the returned size.
		if (input.isDirect() && output.isDirect()) {
			resultSize = jniMoreNIO(handle, input, inPos, inLimit, output, outPos, outLimit);
			input.position(inLimit);
			output.position(outPos + resultSize);
			return resultSize;
		}

		byte[] bIn = null;
		int bInOff = 0;
		int bInLen = inLimit - inPos;
		byte[] bOut = null;
		// For a heap buffer with position 4, limit 20 and arrayOffset 8, the backing array is read
		// from index 12 for 16 bytes. Input is marked consumed only once it is processed.
		if (input.hasArray()) {
			bIn = input.array();
			bInOff = inPos + input.arrayOffset();
		} else {
			bIn = new byte[bInLen];
			input.duplicate().get(bIn, 0, bInLen);
		}

		if (output.hasArray()) {
			// The result is written straight into the backing array, so the position must be moved
			// by hand afterwards.
			resultSize = more(bIn, bInOff, bInLen, output.array(), outPos + output.arrayOffset());
			output.position(outPos + resultSize);
		} else {
			// The temporary array is sized to the output's remaining space. put() then copies only
			// resultSize bytes and advances the position.
			bOut = new byte[output.limit() - outPos];
			resultSize = more(bIn, bInOff, bInLen, bOut, 0);
			output.put(bOut, 0, resultSize);
		}
		input.position(inLimit);

		return resultSize;

	}

	/**
	 * Finsihes en/decryption. Finisher may be padding data and therefore an exception will be thrown in case output buffer size is not
	 * sufficient.
	 * 
	 * @param output
	 *            the output buffer
	 * @param outputOffset
	 *            the offset where to write data to
	 * @return number of bytes written without any padding bytes
	 * @throws ShortBufferException
	 *             if the given output buffer is too small to hold the result
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public int end(byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return jniEnd(handle, output, outputOffset);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * Cipher#getOutputSize(int)
	 */
	public int getOutputSize(int inputLength) {
		// Sizes the output as if this were the finishing call (last = true), which covers any
		// padding.
		return jniGetOutputSize(handle, inputLength, true);
	}

	/**
	 * This method and the next one provide a way to control the final call to the {@link #more(byte[], int, int, byte[], int)} and {@link #more(ByteBuffer, ByteBuffer)} methods.
	 * The integer returned is the minimum size of the output buffer that this object needs to hold the result of encryption or decryption operation if {@link #end(byte[], int)} method
	 * is called with this input length. If the last parameter is {@code false} and the input length is the length of the final portion to be passed to {@link #more}, then the above statement
	 * still holds. However, if the last parameter is {@code true}, then this method causes finalizing the computation which may produce padding bytes more than the input length provided, for instance
	 * due to CBC or ECB operation (this may happen only when PKCS#5 padding is enabled and the input length produces a partial block).
	 * @param inputLength the input length
	 * @param last boolean
	 * @return required size aout of output buffer in bytes.
	 */
	public int getOutputSize(int inputLength, boolean last) {
		return jniGetOutputSize(handle, inputLength, last);
	}

	/**
	 * sets the key for this symmetric cipher.
	 * 
	 * @param key
	 * @throws InvalidKeyException
	 */
	public void setKey(CCLSecretKey key) throws InvalidKeyException {
		jniSetKey(handle, key.handle);
	}

	public void setKey(byte[] key) throws InvalidKeyException {
		// Builds the key from this context's algorithm parameter, so the key bytes must suit that
		// cipher.
		setKey(CCLSecretKey.create(param, key));
	}

	/**
	 * sets the given initial vector value for this symmetric cipher.
	 * 
	 * @param iv
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalStateException
	 */
	public void setIV(byte[] iv) throws IllegalStateException, InvalidAlgorithmParameterException {
		// Uses the whole array. The overload below takes an explicit range.
		jniSetIV(handle, iv, 0, iv.length);
	}

	public void setIV(byte[] iv, int iv_offset, int iv_length) throws InvalidAlgorithmParameterException {
		jniSetIV(handle, iv, iv_offset, iv_length);
	}

	/**
	 * sets additional authentication data for GCM algorithm.
	 * 
	 * @param aad
	 *            binary data to be additionally protected
	 */
	public void setAAD(byte[] aad) {
		// Uses the whole array. The overload below takes an explicit range.
		jniSetAAD(handle, aad, 0, aad.length);
	}

	public void setAAD(byte[] aad, int aadOffset, int aadLength) {
		jniSetAAD(handle, aad, aadOffset, aadLength);
	}

	private static native long jniNew(long nativeParam, boolean isEncryption);

	private static native void jniSetKey(long nativeContext, long nativeKey) throws IllegalStateException, InvalidKeyException;

	private static native void jniSetIV(long nativeContext, byte[] iv, int iv_offset, int iv_length) throws IllegalStateException,
	                InvalidAlgorithmParameterException;

	private static native void jniSetAAD(long nativeContext, byte[] aad, int aad_offset, int aad_length) throws IllegalStateException;

	private static native int jniMore(long nativeContext, byte[] input, int inOffset, int inLength, byte[] output, int outOffset)
	                throws IllegalStateException;

	private static native int jniMoreNIO(long nativeContext, ByteBuffer in, int inPos, int inLimit, ByteBuffer out, int outPos, int outLimit)
	                throws IllegalStateException, ShortBufferException;

	private static native int jniEnd(long nativeContext, byte[] output, int outputOffset) throws IllegalStateException, ShortBufferException,
	                IllegalBlockSizeException, BadPaddingException;

	private static native int jniGetOutputSize(long nativeContext, int inputLength, boolean isFinisherCall) throws IllegalStateException;

}
