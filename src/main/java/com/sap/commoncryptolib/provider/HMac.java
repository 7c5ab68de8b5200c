/*
 * Adapts a CCLHMacCtx to the JCE MacSpi contract, with the hash algorithm fixed by each subclass
 * through the constructor. engineInit must run first because it creates the context from the key's
 * encoded bytes. Every other engine method except engineGetMacLength works on that context.
 */
package com.sap.commoncryptolib.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

abstract class HMac extends MacSpi {

	protected CCLAlgParamHash algParam = null;
	protected CCLHMacCtx m_HMAC = null;
	
	public HMac(CCLAlgParamHash algParam) {
		this.algParam = algParam;
	}
	
	@Override
	protected byte[] engineDoFinal() {
		return m_HMAC.getValue();
	}

	@Override
	protected int engineGetMacLength() {
		return algParam.getHashSize();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException	{
		// The key is cast to SecretKey, and params is never read.
		SecretKey secKey = (SecretKey)key;
		m_HMAC = CCLHMacCtx.create(algParam, secKey.getEncoded());
	}

	@Override
	protected void engineReset() {
		m_HMAC.reset();
	}

	@Override
	protected void engineUpdate(byte input) {
		// A single byte goes through a one-element array because the context only takes array
		// ranges.
		byte tmp[] = new byte[1];
		tmp[0] = input;
		m_HMAC.more(tmp, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		m_HMAC.more(input, offset, len);
	}

}
