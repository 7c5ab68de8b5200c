package com.sap.commoncryptolib.provider;

import java.nio.ByteBuffer;
import java.security.MessageDigestSpi;

/**
 * MessageDigest implementation.
 */
abstract class MessageDigest extends MessageDigestSpi
{
	/**
	 * The hash context used for the digest.
	 */
	CCLHashCtx hashCtx = null;
	
	/**
	 * Set only by the algorithm constructor. The digest length is read from it.
	 */
	CCLAlgParamHash algParam = null;


	/**
	 * Creates new instance of MessageDigest with given algorithm <code>algorithm</code>.
	 * @param algorithm CCLAlgParamHash
	 */
	MessageDigest(CCLAlgParamHash algorithm)
	{
		super();
		this.hashCtx = CCLHashCtx.create(algorithm);
		this.algParam = algorithm;
	}
	
	/**
	 * Creates new instance of MessageDigest with the given instance of CCLHashCtx
	 * @param ctx hash context
	 */
	MessageDigest(CCLHashCtx ctx)
	{
		this.hashCtx = ctx;
	}
	
	/** {@inheritDoc} */
	protected int engineGetDigestLength() 
	{
		return algParam.getHashSize();
	}
	
	/** {@inheritDoc} */
	protected byte[] engineDigest() 
	{
		// Resetting after reading the value lets the same instance start a new digest, as
		// MessageDigestSpi expects.
		byte[] hash = hashCtx.getValue();
		hashCtx.reset();
		return hash;
	}

	@Override
	protected void engineReset()
	{
		hashCtx.reset();
	}

	@Override
	protected void engineUpdate(byte b)
	{
		// The single byte is wrapped so the array-based update of the context can be used.
		byte[] buf = { b };
		hashCtx.more(buf, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int offset, int len)
	{
		hashCtx.more(b, offset, len);
	}

	@Override
	protected void engineUpdate(ByteBuffer bb)
	{
		hashCtx.more(bb);
	}
}
