package com.sap.commoncryptolib.provider;

import java.security.SecureRandomSpi;

public final class SecureRandomAES256DRGB extends SecureRandomSpi {

	private static final long serialVersionUID = 1L;

	private CCLRNGCtx rndCtx;

	public SecureRandomAES256DRGB() {
		// Each instance owns a separate context from the DEFAULT generator.
		rndCtx = CCLRNGCtx.create("DEFAULT");
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// Seeds come from the same generator as nextBytes.
		byte[] seed = new byte[numBytes];
		rndCtx.get(seed);
		return seed;
	}

	// engineNextBytes(byte[] bytes) - fills the specified array with random bytes
	@Override
	protected void engineNextBytes(byte[] bytes) {
		rndCtx.get(bytes);
	}

	// engineSetSeed(byte[] seed) - seeds this random object
	@Override
	protected void engineSetSeed(byte[] seed) {
		rndCtx.setSeed(seed);
	}

}
