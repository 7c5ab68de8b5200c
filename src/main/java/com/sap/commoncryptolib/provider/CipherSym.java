package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This is the superclass of the symmetric ciphers. The subclass fixes the algorithm and its block
 * size; mode and padding come from the transformation and are ECB and PKCS5Padding when it names
 * none. Every init creates a new cipher context, and after doFinal the context is ready again
 * with the same key and IV.
 */
abstract class CipherSym extends CipherSpi
{
	/** The library's GCM tag is always 128 bits long. */
	private static final int GCM_TAG_BITS = 128;
	private static final int GCM_IV_LENGTH = 12;

	protected final String algorithm;
	protected final int blockSize;
	protected String mode = "ECB";
	protected String padding = "PKCS5Padding";
	protected CCLCipherCtx cipherCtx = null;
	/** Null in ECB mode. */
	protected byte[] iv = null;

	protected CipherSym(String algorithm, int blockSize)
	{
		this.algorithm = algorithm;
		this.blockSize = blockSize;
	}

	/** @return the name of names that equals name but for case, or null */
	private static String pick(String name, String... names)
	{
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return n;
			}
		}
		return null;
	}

	private boolean isGCM()
	{
		return "GCM".equals(mode);
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// GCM is offered for AES alone
		String m = "AES".equals(algorithm) ? pick(mode, "ECB", "CBC", "GCM") : pick(mode, "ECB", "CBC");
		if (null == m) {
			throw new NoSuchAlgorithmException("mode not supported: " + mode);
		}
		this.mode = m;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		String p = pick(padding, "NoPadding", "PKCS5Padding");
		if (null == p) {
			throw new NoSuchPaddingException("padding not supported: " + padding);
		}
		this.padding = p;
	}

	@Override
	protected int engineGetBlockSize()
	{
		return blockSize;
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		return cipherCtx.getOutputSize(inputLen);
	}

	@Override
	protected byte[] engineGetIV()
	{
		return null == iv ? null : iv.clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (null == iv) {
			return null;
		}
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance(isGCM() ? "GCM" : algorithm);
			params.init(isGCM() ? new GCMParameterSpec(GCM_TAG_BITS, iv) : new IvParameterSpec(iv));
			return params;
		} catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try {
			init(opmode, key, null);
		} catch (InvalidAlgorithmParameterException e) {
			// as in the JDK, missing parameters are reported as a key error here
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		init(opmode, key, params);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec spec = null;
		try {
			if (null != params) {
				Class<? extends AlgorithmParameterSpec> type = isGCM() ? GCMParameterSpec.class : IvParameterSpec.class;
				spec = params.getParameterSpec(type);
			}
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
		init(opmode, key, spec);
	}

	/**
	 * ECB ignores params. CBC and GCM take the IV from an IvParameterSpec or GCMParameterSpec;
	 * without params, encryption draws a new IV from the provider's random generator (the
	 * SecureRandom is not used).
	 */
	private void init(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		boolean encrypt = Cipher.ENCRYPT_MODE == opmode;
		byte[] newIV = null;
		if (isGCM() && params instanceof GCMParameterSpec) {
			if (((GCMParameterSpec) params).getTLen() != GCM_TAG_BITS) {
				throw new InvalidAlgorithmParameterException("only " + GCM_TAG_BITS + "-bit GCM tags are supported");
			}
			newIV = ((GCMParameterSpec) params).getIV();
		} else if ("CBC".equals(mode) && params instanceof IvParameterSpec) {
			newIV = ((IvParameterSpec) params).getIV();
		}
		if (!"ECB".equals(mode) && null == newIV) {
			if (!encrypt || null != params) {
				throw new InvalidAlgorithmParameterException((isGCM() ? "GCMParameterSpec" : "IvParameterSpec") + " required");
			}
			newIV = new byte[isGCM() ? GCM_IV_LENGTH : blockSize];
			CCLRNGCtx.getInstance().get(newIV);
		}
		CCLCipherCtx ctx = CCLCipherCtx.create(CCLAlgParamCipher.create(algorithm + "/" + mode + "/" + padding), encrypt);
		CCLSecretKey secretKey = CCLSecretKey.wrap(key);
		if (null != secretKey) {
			ctx.setKey(secretKey);
		} else {
			ctx.setKey(key.getEncoded());
		}
		if (null != newIV) {
			ctx.setIV(newIV);
		}
		cipherCtx = ctx;
		iv = newIV;
	}

	@Override
	protected void engineUpdateAAD(byte[] src, int offset, int len)
	{
		cipherCtx.setAAD(src, offset, len);
	}

	@Override
	protected void engineUpdateAAD(ByteBuffer src)
	{
		byte[] aad = new byte[src.remaining()];
		src.get(aad);
		cipherCtx.setAAD(aad);
	}

	/** Throws when room is less than the output inputLen more bytes may give. */
	private void checkRoom(int room, int inputLen, boolean last) throws ShortBufferException
	{
		if (room < cipherCtx.getOutputSize(inputLen, last)) {
			throw new ShortBufferException("output buffer too small");
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		Buffer output = new Buffer(cipherCtx.getOutputSize(inputLen, false));
		return output.get(cipherCtx.more(input, inputOffset, inputLen, output.get(), 0));
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
	{
		checkRoom(output.length - outputOffset, inputLen, false);
		return cipherCtx.more(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	protected int engineUpdate(ByteBuffer input, ByteBuffer output) throws ShortBufferException
	{
		checkRoom(output.remaining(), input.remaining(), false);
		return cipherCtx.more(input, output);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		Buffer output = new Buffer(cipherCtx.getOutputSize(inputLen));
		try {
			return output.get(engineDoFinal(input, inputOffset, inputLen, output.get(), 0));
		} catch (ShortBufferException e) {
			// the buffer is sized by the context
			throw new ProviderException(e);
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		checkRoom(output.length - outputOffset, inputLen, true);
		int n = cipherCtx.more(input, inputOffset, inputLen, output, outputOffset);
		return n + cipherCtx.end(output, outputOffset + n);
	}

	@Override
	protected int engineDoFinal(ByteBuffer input, ByteBuffer output) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		checkRoom(output.remaining(), input.remaining(), true);
		int n = cipherCtx.more(input, output);
		// the context finishes into an array only
		Buffer tail = new Buffer(cipherCtx.getOutputSize(0));
		int m = cipherCtx.end(tail.get(), 0);
		output.put(tail.get(), 0, m);
		return n + m;
	}
}
