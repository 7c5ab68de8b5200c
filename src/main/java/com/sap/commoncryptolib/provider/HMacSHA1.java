/*
 * Binds the shared HMac engine to SHA-1 as its hash.
 */
package com.sap.commoncryptolib.provider;

public final class HMacSHA1 extends HMac
{
    public HMacSHA1() {
        super(CCLAlgParamHash.SHA1);
    }
}
