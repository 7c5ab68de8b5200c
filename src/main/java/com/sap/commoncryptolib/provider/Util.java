package com.sap.commoncryptolib.provider;

/**
 * Enable shared code by utility methods
 */
final class Util {
	
	/**
	 * Get the version of the Java runtime.<br>
	 * Before Java 9, the complete version string was 1.x, and the result of this method was x.<br>
	 * From Java 9 on, the version string is x.
	 * 
	 * @return An integer equal to 6 on Java 6, 7 on Java 7, etc.
	 */
	static int javaSpecificationVersion() {
		String property = System.getProperty("java.specification.version");
		// "1.8" yields 8 and "11" yields 11. A non-numeric value throws NumberFormatException.
		return Integer.parseInt(property.startsWith("1.") ? property.substring(2) : property);
	}

}
