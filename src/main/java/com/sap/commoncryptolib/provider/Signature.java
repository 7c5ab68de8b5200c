/*
 * Adapts the JCA SignatureSpi contract to CCL signing and verification contexts, with each
 * subclass fixing an algorithm string and an optional hash name. engineInitSign or
 * engineInitVerify builds the algorithm parameters from those strings and binds the key. Updates
 * then go into a hash context when a hash name is set, or otherwise into a byte buffer that holds
 * the whole message. engineSign or engineVerify consumes that state. engineSetParameter accepts
 * only PSS settings and rewrites the algorithm strings, which take effect at the next init call.
 */
package com.sap.commoncryptolib.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * This is the superclass of all RSA and ECDSA signature classes.
 */
abstract class Signature extends SignatureSpi
{
    protected CCLAlgParamSignature algParamSignature;
    protected CCLAlgParamHash algParamHash;
    protected CCLPrivateKey privateKey;
    protected CCLPublicKey publicKey;
    protected CCLSignatureCtx signatureCtx;
    protected CCLVerificationCtx verificationCtx;
    /**
     * Raw message bytes, collected only while hashCtx is null; emptied on every init and after
     * each data-mode sign or verify.
     */
    protected Buffer data;
    /**
     * Running digest of the message, created by an init call when a hash algorithm name is
     * configured; while it exists, every update goes here instead of into data.
     */
    protected CCLHashCtx hashCtx = null;
    /**
     * Algorithm string handed to CCLAlgParamSignature.create at init; engineSetParameter can
     * replace it.
     */
    protected String algorithmID = null;
    protected String hashAlgorithmID = null;
    /**
     * Accepted PSS settings; null until engineSetParameter succeeds, and engineGetParameters
     * returns null while it is.
     */
    protected PSSParameterSpec pssParamSpec = null;
    
    
    /**
     * Used by the NONE variants: with no hash name, init creates no hash context, so the whole
     * message is buffered and passed to the signer as given.
     */
    protected Signature(String algorithmID)
    {
      data = new Buffer();
      this.algorithmID = algorithmID;
    }
    
    
    protected Signature(String algorithmID, String hashAlgorithmID)
    {
      data = new Buffer();
      this.algorithmID = algorithmID;
      this.hashAlgorithmID = hashAlgorithmID;
    }
    

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        this.publicKey = CCLPublicKey.create(publicKey);
        try
        {
            algParamSignature = CCLAlgParamSignature.create(this.algorithmID);
            if (hashAlgorithmID != null)
            {
            	algParamHash = CCLAlgParamHash.create(hashAlgorithmID);
            }
        }
        catch (InvalidAlgorithmParameterException e)
        {
            // Parameter errors are rethrown as InvalidKeyException, the only checked exception
            // that engineInitVerify may declare.
            throw new InvalidKeyException(e);
        }
        verificationCtx = CCLVerificationCtx.create(algParamSignature);
        verificationCtx.init(this.publicKey);
        
        // Drops any bytes left from a previous use so that a re-init starts a fresh message; the
        // hash context is then recreated from algParamHash.
        this.data.reset();
    	if(null != hashCtx){
    		hashCtx.reset();
    	}
    	if(algParamHash != null){
    		hashCtx = CCLHashCtx.create(algParamHash);
    	}
    }


    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
        this.privateKey = CCLPrivateKey.create(privateKey);
        try
        {
            algParamSignature = CCLAlgParamSignature.create(this.algorithmID);
            if (hashAlgorithmID != null)
            {
            	algParamHash = CCLAlgParamHash.create(hashAlgorithmID);
            }
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new InvalidKeyException(e);
        }
        // The signing context is built from the parameters just created, so algorithm changes made
        // by engineSetParameter apply from here on.
        signatureCtx = CCLSignatureCtx.create(algParamSignature);
        signatureCtx.init(this.privateKey);
        
        data.reset();
    	if(null != hashCtx){
    		hashCtx.reset();
    	}
    	if(algParamHash != null){
    		hashCtx = CCLHashCtx.create(algParamHash);
    	}
    }


    @Override
    protected void engineUpdate(byte b) throws SignatureException
    {
    	if(null != hashCtx){
    		// hashCtx.more takes an array range, so the single byte is wrapped in a one-element
    		// array.
    		byte[] dataArray = {b};
    		hashCtx.more(dataArray, 0, 1);
    	}else{
    		
    		data.add(b);
    	}
    }


    @Override
    protected void engineUpdate(byte[] byteBuffer, int offset, int length) throws SignatureException
    {
    	// Same routing as the single-byte update: hash when a hash context exists, otherwise
    	// buffer.
    	if(null != hashCtx){
    		hashCtx.more(byteBuffer, offset, length);
    	}else{
    		data.add(byteBuffer, offset, length);
    	}
    }


    @Override
    protected byte[] engineSign() throws SignatureException
    {
        // Output area for the signature; signHash and sign write into its array from offset 0, and
        // their return value is passed to signature.get to form the result.
        Buffer signature = new Buffer(1024);
        if(null != hashCtx){
        	// Hash mode: the signer reads the digest from hashCtx instead of the message bytes.
        	return signature.get(signatureCtx.signHash(hashCtx, signature.get(), 0));
        }else{
	        try {
	            return signature.get(signatureCtx.sign(data.get(), 0, data.length(), signature.get(), 0));
	        } finally {
	            // The buffer is cleared even when signing throws, so these bytes never leak into
	            // the next message.
	            data.reset();
	        }
        }
    }


    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException
    {
    	if(null != hashCtx){
    		// The whole signature array, from offset 0, is checked against the digest held in
    		// hashCtx.
    		return verificationCtx.verifyHash(hashCtx, signature, 0, signature.length);
    	}else{
    		try {
    			return verificationCtx.verify(data.get(), 0, data.length(), signature, 0, signature.length);
    		} finally {
    			// As in engineSign, the message buffer is emptied whether verification returns or
    			// throws.
    			data.reset();
    		}
    	}
    }

    
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {


      // Only PSSParameterSpec is accepted; null and every other spec type are rejected.
      if (params == null || !(params instanceof PSSParameterSpec)){
    	  throw new InvalidAlgorithmParameterException("Parameters not supported");
      }else{

    	  PSSParameterSpec spec = (PSSParameterSpec) params;
    	  // we only support MGF1 (mask generation function - 1)
    	  if(!spec.getMGFAlgorithm().equalsIgnoreCase("MGF1")){
    		  throw new InvalidAlgorithmParameterException("unknown mask generation function specified");
    	  }

    	  AlgorithmParameterSpec mgfSpecParams = spec.getMGFParameters();
  		  if (!(mgfSpecParams instanceof MGF1ParameterSpec)){
   	  			throw new InvalidAlgorithmParameterException("unkown MGF parameters");
     	  	}
     	  	// Accepted digest names, compared ignoring case: SHA1, SHA-1, SHA-224, SHA-256,
     	  	// SHA-384 and SHA-512; a spelling such as SHA256 is rejected here.
     	  	if(spec.getDigestAlgorithm().equalsIgnoreCase("SHA1") ||
     	  			spec.getDigestAlgorithm().equalsIgnoreCase("SHA-1") ||
     	  			spec.getDigestAlgorithm().equalsIgnoreCase("SHA-224") ||
     	  			spec.getDigestAlgorithm().equalsIgnoreCase("SHA-256") ||
     	  			spec.getDigestAlgorithm().equalsIgnoreCase("SHA-384") ||
     	  			spec.getDigestAlgorithm().equalsIgnoreCase("SHA-512")){
     	  			// ok
     	  	}else{
     	  		throw new InvalidAlgorithmParameterException("invalid hash algorithm: "+spec.getDigestAlgorithm());
     	  	}

     	  	MGF1ParameterSpec mgfSpec = (MGF1ParameterSpec) mgfSpecParams;
     	  	// The MGF1 digest is checked against the same list independently of the main digest,
     	  	// so the two may differ.
     	  	if(mgfSpec.getDigestAlgorithm().equalsIgnoreCase("SHA1") ||
     	  			mgfSpec.getDigestAlgorithm().equalsIgnoreCase("SHA-1") ||
     	  			mgfSpec.getDigestAlgorithm().equalsIgnoreCase("SHA-224") ||
     	  			mgfSpec.getDigestAlgorithm().equalsIgnoreCase("SHA-256") ||
     	  			mgfSpec.getDigestAlgorithm().equalsIgnoreCase("SHA-384") ||
     	  			mgfSpec.getDigestAlgorithm().equalsIgnoreCase("SHA-512")){
     	  		
     	  		// ok
     	  	}else{
     	  		throw new InvalidAlgorithmParameterException("no match on MGF digest algorithm: "+mgfSpec.getDigestAlgorithm());
     	  	}
     	  	// Every check has passed before any field is written, so a rejected spec leaves the
     	  	// object unchanged.
     	  	hashAlgorithmID = spec.getDigestAlgorithm();
     	  	

            // Hyphens are removed for the algorithm string; for example, SHA-256 becomes SHA256,
            // and SHA1 stays SHA1.
            hashAlgorithmID = hashAlgorithmID.replace("-", "");
     	  	String  mgfAlgorithmID = mgfSpec.getDigestAlgorithm();
            mgfAlgorithmID = mgfAlgorithmID.replace("-", "");
    		// keeps the spec, once it passed the checks, and sets the algorithm string in the PSS
    		// format understood by the CommonCryptoLib
    		this.pssParamSpec = spec;
    		// Example: digest SHA-256, MGF1 with SHA-1, salt 32 and trailer 1 give
    		// RSA;SHA256;PKCS_EMSA_PSS,MGF1,SHA1,32,1. hashAlgorithmID changes too, so the next
    		// init also creates a hash context for the PSS digest.
    		this.algorithmID = "RSA;" + hashAlgorithmID + ";PKCS_EMSA_PSS,MGF1," + mgfAlgorithmID + "," + this.pssParamSpec.getSaltLength() + "," + this.pssParamSpec.getTrailerField();
      }

    }

    
    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value) 
    		throws InvalidParameterException
    {
    	// Always throws, whatever the name or value.
    	throw new InvalidParameterException("Parameters not supported");
    }


    @Override
    protected Object engineGetParameter(String param) 
            throws InvalidParameterException
    {
        // Only the name PSS is answered, and only after a PSS spec was accepted; anything else
        // gets InvalidParameterException.
        if("PSS".equals(param) && pssParamSpec != null){
        	
        	  AlgorithmParameters params;
			try {
				// Each call builds a new AlgorithmParameters object from the provider named here
				// and initialises it from the stored spec.
				params = java.security.AlgorithmParameters.getInstance("PSS", "SAPJCE");
				
				
					params.init(pssParamSpec);
					return params;
				
				
			} catch (NoSuchAlgorithmException e) {
				// Checked lookup and init failures become unchecked exceptions, since this method
				// may only throw InvalidParameterException.
				throw new RuntimeException("not implemented");
			} catch (NoSuchProviderException e) {
				throw new RuntimeException("no such provider");
			} catch (InvalidParameterSpecException e) {
				throw new RuntimeException("PSSParameterSpec is not supported");
			}

        }else{
          throw new InvalidParameterException("Parameters not supported");
        }
        
    }

    @Override
    protected AlgorithmParameters engineGetParameters(){
          // Stays null when no PSS spec was set; otherwise a fresh PSS parameters object is built,
          // as in engineGetParameter.
          AlgorithmParameters params = null;
          if(this.pssParamSpec != null){
				try {
					params = java.security.AlgorithmParameters.getInstance("PSS", "SAPJCE");
					params.init(pssParamSpec);
					return params;
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException("not implemented");
				} catch (NoSuchProviderException e) {
					throw new RuntimeException("no such provider");
				} catch (InvalidParameterSpecException e) {
					throw new RuntimeException("PSSParameterSpec is not supported");
				}
          }
          return params;
      }
    
}
