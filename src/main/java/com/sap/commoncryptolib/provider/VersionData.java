package com.sap.commoncryptolib.provider;

import java.io.Serializable;

/**
 * This interface gives access to the version information of the
 * CommonCryptoLib provider.
 */
interface VersionData extends Serializable {

    /**
     * Get the major part of the version.
     *
     * @return the major part of the CommonCrypto version
     */
    int getMajor();

    /**
     * Get the minor part of the version.
     *
     * @return the minor part of the CommonCrypto version
     */
    int getMinor();
    
    /**
     * Get the patch part of the version.
     *
     * @return the patch part of the CommonCrypto version
     */
    int getPatch();
    
}
