/*
 * Holds a native handle through CCLObject; only this class can construct one.
 */
package com.sap.commoncryptolib.provider;

final class CCLAlgParamKDF extends CCLObject {

	private static final long serialVersionUID = 1L;

	private CCLAlgParamKDF(long nativeHandle) {
		super(nativeHandle);
	}
}
