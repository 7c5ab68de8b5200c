/*
 * Binds the shared HMac engine to SHA-224 as its hash.
 */
package com.sap.commoncryptolib.provider;

public final class HMacSHA224 extends HMac
{
    public HMacSHA224() {
        super(CCLAlgParamHash.SHA224);
    }
}
