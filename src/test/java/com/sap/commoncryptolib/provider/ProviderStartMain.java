package com.sap.commoncryptolib.provider;

import java.security.Provider;

/**
 * Starts the provider in a fresh JVM in the form its arguments name and prints what it got, for
 * {@link ProviderStartTest}. DIR in an argument stands for the library's directory.
 */
public final class ProviderStartMain {

	public static void main(String[] args) {
		String dir = System.getProperty("native.dir");
		String arg = args[1].replace("DIR", dir);
		Provider p;
		switch (args[0]) {
		case "builder":
			SAPJCE.Builder builder = new SAPJCE.Builder();
			builder.setLibDir(dir);
			builder.setFips(SAPJCE.FipsMode.valueOf(arg));
			p = builder.build();
			break;
		case "config":
			p = new SAPJCE(arg);
			break;
		case "initProviderWithFIPS":
			SAPJCE.initProviderWithFIPS(Boolean.parseBoolean(arg));
			p = SAPJCE.getInstance();
			break;
		default:
			SAPJCE.initProviderWithFIPSAndLibraryPath(dir, Boolean.parseBoolean(arg));
			p = SAPJCE.getInstance();
		}
		System.out.println("fips=" + SAPJCE.getInstance().isFIPS() + " md5=" + (null != p.getService("MessageDigest", "MD5"))
		                + (null != p.getService("Mac", "HmacMD5")));
	}
}
