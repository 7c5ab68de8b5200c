package com.sap.commoncryptolib.provider;

import java.security.Provider;
import java.security.Security;

/** Registers SAPJCE once a test JVM, after the JDK's providers. */
final class Providers {

	static final String SAPJCE = "SAPJCE";

	private Providers() {
	}

	static synchronized Provider sapjce() {
		Provider p = Security.getProvider(SAPJCE);
		if (null == p) {
			p = new SAPJCE();
			Security.addProvider(p);
		}
		return p;
	}
}
