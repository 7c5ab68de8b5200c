package com.sap.commoncryptolib.provider;

/**
 * A version number read from {@link VersionData}.
 */
final class Version {

	private final int major;
	private final int minor;
	private final int patch;

	Version(VersionData data) {
		major = data.getMajor();
		minor = data.getMinor();
		patch = data.getPatch();
	}

	/** @return the version laid out as serialVersionUID lays it out, MAJOR.MINOR(3 digits)PATCH(3 digits): 8.6.4 gives 8.006004 */
	double toDouble() {
		return major + minor / 1000.0 + patch / 1000000.0;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
