package com.sap.commoncryptolib.provider;

final class CCLAlgParamCipher extends CCLObject {

	private static final long serialVersionUID = 1L;

	private CCLAlgParamCipher(long nativeHandle) {
		super(nativeHandle);
	}
}
