/*
 * Curve-name spec that also carries its resolved SupportedCurveSpec, so lookups can return the
 * curve without searching by name.
 */
package com.sap.commoncryptolib.provider;

import java.security.spec.ECGenParameterSpec;

class SupportedCurveGenSpec extends ECGenParameterSpec
{
    protected final SupportedCurveSpec spec;
    
    public SupportedCurveGenSpec(String stdName, SupportedCurveSpec spec)
    {
        super(stdName);
        this.spec = spec;
    }
    
    public SupportedCurveSpec getSpec()
    {
        return spec;
    }
}
