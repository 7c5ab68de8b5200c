/*
 * Wraps a native keystore handle built from serialized keystore bytes and a PIN, and exposes its
 * private key, own certificate, own chain, trusted certificates and creation date. create is the
 * only public entry point: it passes the bytes to native code and keeps the returned handle, which
 * every getter then reads through a static native call. Certificates come back from native code as
 * encoded bytes and are turned into Java Certificate objects by a CertificateFactory. The private
 * key comes back as another native handle wrapped in CCLPrivateKey.
 */
package com.sap.commoncryptolib.provider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * CCLObject wrapper for CoCrypt's PSE and a subset of its methods.
 */
public class CCLKeyStorePSE extends CCLObject
{
    private static final long serialVersionUID = 1L;
    
    protected CCLKeyStorePSE(long handle) {
        super(handle);
    }

    public static CCLKeyStorePSE create(byte[] data, char[] pin)
        throws KeyStoreException 
    {
        // A zero handle means native code could not open the keystore with this data and PIN. It
        // is turned into a KeyStoreException, so no object with a dead handle is ever built.
        long pse = jniNewWithPSE(data, pin);
        if (0==pse)
            throw new KeyStoreException("failed to create an CCLKeyStorePSE");
        return new CCLKeyStorePSE(pse);
    }

    public CCLPrivateKey getPrivateKey()
        throws KeyStoreException 
    {
        // Zero means no private key could be retrieved, and this is reported as null rather than
        // as an exception. Otherwise the returned handle is wrapped by the new CCLPrivateKey.
        long bufferPtr = jniGetPrivateKey(this.handle);
        if(bufferPtr!=0)
            return new CCLPrivateKey(bufferPtr);
        return null;
    }
    
    public Certificate getOwnCertificate()
        throws CertificateException, KeyStoreException 
    {
        // When native code returns null data, there is no own certificate and the method returns
        // null.
        byte[] data = jniGetOwnCertificate(this.handle);
        if(null!=data){
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            InputStream in = new ByteArrayInputStream(data);
            return cf.generateCertificate(in);
        }
        return null;
    }

    public Certificate[] getOwnCertificateChain()
        throws CertificateException, KeyStoreException 
    {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        // Entries are fetched one index at a time from 0 to count-1 and each is parsed as one
        // encoded certificate, keeping native order. A count of 0 yields an empty array.
        long count = jniGetOwnCertificateChainCount(this.handle);
        ArrayList<Certificate> certificateChain = new ArrayList<Certificate>();
        for(int i=0;i<count;i++){
            byte[] data = jniGetOwnCertificateChain(this.handle, i);
            InputStream in = new ByteArrayInputStream(data);
            Certificate c = cf.generateCertificate(in);
            certificateChain.add(c);
        }
        
        return certificateChain.toArray(new Certificate[certificateChain.size()]);
    }

    public Certificate[] GetTrustedCertificates()
    throws CertificateException, KeyStoreException 
{
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        // Same index loop as the own chain: each trusted entry is parsed separately, and a count
        // of 0 gives an empty array.
        long count = jniGetTrustedCertificatesCount(this.handle);
        ArrayList<Certificate> tstCerts = new ArrayList<Certificate>();
        for(int i=0;i<count;i++){
            byte[] data = jniGetTrustedCertificate(this.handle, i);
            InputStream in = new ByteArrayInputStream(data);
            Certificate c = cf.generateCertificate(in);
            tstCerts.add(c);
        }
        
        return tstCerts.toArray(new Certificate[tstCerts.size()]);
    }
    
    public Date GetCreationDate()
        throws ParseException, KeyStoreException
    {
        String date = jniGetCreationDate(handle);
        // Expects fourteen digits (four for the year, two each for month, day, hour, minute and
        // second) followed by an ISO 8601 zone such as Z. Text that does not start in this form
        // throws ParseException.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssX");
        return formatter.parse(date);
    }

    private static native long
    jniNewWithPSE(byte[] pse, char[] pin) throws KeyStoreException;

    private static native String
    jniGetCreationDate(long ptr)
        throws KeyStoreException;

    private static native long
    jniGetPrivateKey(long ptr)
    throws KeyStoreException;

    private static native byte[]
    jniGetOwnCertificate(long ptr)
    throws KeyStoreException;

    private static native long 
    jniGetOwnCertificateChainCount(long ptr)
        throws KeyStoreException;

    private static native byte[]
    jniGetOwnCertificateChain(long ptr, long index)
        throws KeyStoreException;

    private static native long 
    jniGetTrustedCertificatesCount(long ptr)
        throws KeyStoreException;

    private static native byte[]
    jniGetTrustedCertificate(long ptr, long index)
        throws KeyStoreException;
 }
