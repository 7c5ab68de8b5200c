/*
 * Binds the shared HMac engine to SHA-512 as its hash.
 */
package com.sap.commoncryptolib.provider;

public final class HMacSHA512 extends HMac
{
    public HMacSHA512() {
        super(CCLAlgParamHash.SHA512);
    }
}
