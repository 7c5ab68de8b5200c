package com.sap.commoncryptolib.provider;

/**
 * This class gives access to the version information of the
 * CommonCryptoLib provider JCE library.<br/>
 */
final class VersionDataJCE implements VersionData {

	// <MAJOR><MINOR><PATCH>
	private static final long serialVersionUID = 8006004L;
	
	 /**
   * Get the major part of the version.
   *
   * @return the major part of the CommonCrypto version
   */
	@Override
  public int getMajor() {
    // Major, minor and patch must match the digits of serialVersionUID: 8, 6 and 4 give 8006004.
    // Change them together.
    return 8;
  }

  /**
   * Get the minor part of the version.
   *
   * @return the minor part of the CommonCrypto version
   */
	@Override
  public int getMinor() {
    // This value fills the middle three digits of serialVersionUID.
    return 6;
  }
  
  /**
   * Get the patch part of the version.
   *
   * @return the patch part of the CommonCrypto version
   */
	@Override
  public int getPatch() {
    return 4;
  }
  
}
