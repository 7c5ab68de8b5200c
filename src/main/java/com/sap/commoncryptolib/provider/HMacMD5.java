/*
 * Binds the shared HMac engine to MD5 as its hash.
 */
package com.sap.commoncryptolib.provider;

public final class HMacMD5 extends HMac
{
    public HMacMD5() {
        super(CCLAlgParamHash.MD5);
    }
}
