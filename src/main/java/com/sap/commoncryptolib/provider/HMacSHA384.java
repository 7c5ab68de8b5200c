/*
 * Binds the shared HMac engine to SHA-384 as its hash.
 */
package com.sap.commoncryptolib.provider;

public final class HMacSHA384 extends HMac
{
    public HMacSHA384() {
        super(CCLAlgParamHash.SHA384);
    }
}
