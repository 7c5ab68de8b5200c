package com.sap.commoncryptolib.provider;

final class CCLAlgParamEncryption extends CCLObject {

	private static final long serialVersionUID = 1L;

	private CCLAlgParamEncryption(long nativeHandle) {
		super(nativeHandle);
	}
}
