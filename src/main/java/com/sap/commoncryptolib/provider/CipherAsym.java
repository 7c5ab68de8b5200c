package com.sap.commoncryptolib.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This is the superclass of the RSA ciphers, one nested class per padding. The public key
 * encrypts and wraps, the private key decrypts and unwraps. update only collects the input;
 * doFinal en- or decrypts all of it as one block, after which the cipher is ready again with the
 * same key.
 */
abstract class CipherAsym extends CipherSpi
{
	/** The CCLAlgParamEncryption identifier. */
	protected final String identifier;
	/** What the padding takes of a block, so encryption takes at most the key size less this. */
	protected final int overhead;
	protected CCLEncryptionCtx encryptionCtx = null;
	protected CCLDecryptionCtx decryptionCtx = null;
	/** The key size in bytes: the length of a block. */
	protected int size = 0;
	protected final Buffer data = new Buffer();

	protected CipherAsym(String identifier, int overhead)
	{
		this.identifier = identifier;
		this.overhead = overhead;
	}

	/** The transformations RSA/ECB/*. */
	public static final class RSA_ECB
	{
		public static final class NoPadding extends CipherAsym
		{
			public NoPadding()
			{
				super("RSA;NOPADDING", 0);
			}
		}

		public static final class PKCS1Padding extends CipherAsym
		{
			public PKCS1Padding()
			{
				super("RSA;PKCS1", 11);
			}
		}

		/** OAEP takes twice the hash length and two bytes; MGF1 uses the OAEP hash. */
		public static final class OAEPWithSHA1AndMGF1Padding extends CipherAsym
		{
			public OAEPWithSHA1AndMGF1Padding()
			{
				super("RSA;OAEP;SHA1", 2 * 20 + 2);
			}
		}

		public static final class OAEPWithSHA224AndMGF1Padding extends CipherAsym
		{
			public OAEPWithSHA224AndMGF1Padding()
			{
				super("RSA;OAEP;SHA224", 2 * 28 + 2);
			}
		}

		public static final class OAEPWithSHA256AndMGF1Padding extends CipherAsym
		{
			public OAEPWithSHA256AndMGF1Padding()
			{
				super("RSA;OAEP;SHA256", 2 * 32 + 2);
			}
		}

		public static final class OAEPWithSHA384AndMGF1Padding extends CipherAsym
		{
			public OAEPWithSHA384AndMGF1Padding()
			{
				super("RSA;OAEP;SHA384", 2 * 48 + 2);
			}
		}

		public static final class OAEPWithSHA512AndMGF1Padding extends CipherAsym
		{
			public OAEPWithSHA512AndMGF1Padding()
			{
				super("RSA;OAEP;SHA512", 2 * 64 + 2);
			}
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		if (!"ECB".equalsIgnoreCase(mode)) {
			throw new NoSuchAlgorithmException("mode not supported: " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		// each class has its padding fixed by the transformation it is registered for
		throw new NoSuchPaddingException("padding not supported: " + padding);
	}

	/** RSA is no block cipher in the JCE's sense: 0, as the JDK answers. */
	@Override
	protected int engineGetBlockSize()
	{
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		return size;
	}

	@Override
	protected byte[] engineGetIV()
	{
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		CCLAlgParamEncryption param;
		try {
			param = CCLAlgParamEncryption.create(identifier);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ProviderException(e);
		}
		CCLObject cclKey;
		if (Cipher.ENCRYPT_MODE == opmode || Cipher.WRAP_MODE == opmode) {
			if (!(key instanceof PublicKey)) {
				throw new InvalidKeyException("encryption needs an RSA public key");
			}
			CCLPublicKey publicKey = CCLPublicKey.create((PublicKey) key);
			CCLEncryptionCtx ctx = CCLEncryptionCtx.create(param);
			ctx.init(publicKey);
			encryptionCtx = ctx;
			decryptionCtx = null;
			cclKey = publicKey;
		} else {
			if (!(key instanceof PrivateKey)) {
				throw new InvalidKeyException("decryption needs an RSA private key");
			}
			CCLPrivateKey privateKey = CCLPrivateKey.create((PrivateKey) key);
			CCLDecryptionCtx ctx = CCLDecryptionCtx.create(param);
			ctx.init(privateKey);
			decryptionCtx = ctx;
			encryptionCtx = null;
			cclKey = privateKey;
		}
		size = (cclKey.getBigIntegerProperty("rsa.modulus").bitLength() + 7) / 8;
		data.reset();
	}

	/** The transformation fixes every parameter, so none is taken. */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (null != params) {
			throw new InvalidAlgorithmParameterException("parameters not supported");
		}
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (null != params) {
			throw new InvalidAlgorithmParameterException("parameters not supported");
		}
		engineInit(opmode, key, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		data.add(input, inputOffset, inputLen);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	{
		data.add(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// doFinal() passes a null input
		if (inputLen > 0) {
			data.add(input, inputOffset, inputLen);
		}
		try {
			int max = null != encryptionCtx ? size - overhead : size;
			if (data.length() > max) {
				throw new IllegalBlockSizeException("data must not be longer than " + max + " bytes");
			}
			Buffer output = new Buffer(size);
			if (null != encryptionCtx) {
				return output.get(encryptionCtx.encrypt(data.get(), 0, data.length(), output.get(), 0));
			}
			return output.get(decryptionCtx.decrypt(data.get(), 0, data.length(), output.get(), 0));
		} finally {
			data.reset();
		}
	}

	/** A key of the library goes in as it is, any other key as its encoding. */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		CCLSecretKey secretKey = CCLSecretKey.wrap(key);
		if (null != secretKey) {
			Buffer output = new Buffer(size);
			return output.get(encryptionCtx.encryptKey(secretKey, output.get(), 0));
		}
		byte[] encoded = key.getEncoded();
		if (null == encoded) {
			throw new InvalidKeyException("the key has no encoding");
		}
		try {
			return engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e);
		}
	}

	/** Only secret keys are unwrapped: the library's key, whatever algorithm is named. */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException
	{
		if (Cipher.SECRET_KEY != wrappedKeyType) {
			throw new UnsupportedOperationException("only secret keys can be unwrapped");
		}
		return decryptionCtx.decryptKey(wrappedKey, 0, wrappedKey.length);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// as the JDK, asks room for a whole block before it runs
		if (output.length - outputOffset < size) {
			throw new ShortBufferException("output buffer too small");
		}
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}
}
