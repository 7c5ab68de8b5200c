/*
 * Binds the shared HMac engine to SHA-256 as its hash.
 */
package com.sap.commoncryptolib.provider;

public final class HMacSHA256 extends HMac
{
    public HMacSHA256() {
        super(CCLAlgParamHash.SHA256);
    }
}
