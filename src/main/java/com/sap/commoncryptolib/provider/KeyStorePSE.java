/*
 * Exposes a PSE key store, opened by CCLKeyStorePSE, through the standard KeyStore service
 * interface as a read-only store. engineLoad must run before any lookup. It reads the whole
 * stream, opens the store with the password, caches the private key, own certificate and chain,
 * and the trusted certificates, and then builds the alias list. There is at most one key entry,
 * under the alias "key", and trusted certificates get the aliases trusted_certificate_1,
 * trusted_certificate_2 and so on, in the order the store returns them. Lookups answer only from
 * these cached fields, and every write, delete or store call throws.
 */
package com.sap.commoncryptolib.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class KeyStorePSE extends KeyStoreSpi
{
	/**
	 * Alias of the single key entry, which exists only when the loaded store holds a private key.
	 */
	private static String KEY = "key";
	/**
	 * Trusted certificate aliases append a 1-based index to this prefix, so the first becomes
	 * trusted_certificate_1.
	 */
	private static String TRUSTED_CERT_PREFIX = "trusted_certificate_";

	private CCLPrivateKey privateKey;
	private Certificate ownCertificate;
	private Certificate[] ownCertificateChain;
	private Certificate[] trustedCertificates;
	/**
	 * Maps each trusted certificate alias to its certificate and is filled by engineLoad together
	 * with aliases.
	 */
	private Map<String, Certificate> mapTrustedCertificates = new HashMap<String, Certificate>();
	CCLKeyStorePSE ctxKeyStore;
	/**
	 * Aliases in load order: "key" first if a private key exists, then the trusted certificate
	 * aliases.
	 */
	private Vector<String> aliases;


	public KeyStorePSE()
	{
		super();
	}


	public Enumeration<String> engineAliases()
	{
		return aliases.elements();
	}

	public boolean engineContainsAlias(String alias)
	{
		return aliases.contains(alias);
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		throw new KeyStoreException("Not Supported");
	}

	public Certificate engineGetCertificate(String alias)
	{
		// Return the certificate associated with the given alias.
		if (engineContainsAlias(alias)==false)
			return null;
		
		// Only "key" and the trusted certificate aliases can resolve, since no other alias is ever
		// added.
		if (alias.equals(KEY))
			return ownCertificate;
		else if (alias.startsWith(TRUSTED_CERT_PREFIX)) {
			return mapTrustedCertificates.get(alias);
		}
		return null;
	}

	public String engineGetCertificateAlias(Certificate certificate)
	{
		//likely slow, better use internally the map
		if (certificate.equals(ownCertificate))
			return KEY;
		else
		{
			// Linear scan where array position i maps back to alias index i+1, so the element at
			// index 2 yields trusted_certificate_3.
			for (int i=0; i < trustedCertificates.length; i++)
				if (trustedCertificates[i].equals(certificate))
					return TRUSTED_CERT_PREFIX+(i+1);
		}
		return null;
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		// Return an array of Certificates representing the particular alias.
		if (engineContainsAlias(alias)==false)
			return null;

		if (alias.equals(KEY))
			return this.ownCertificateChain;
		else
			return null;
	}

	public Date engineGetCreationDate(String alias)
	{
		try {
			// The store has one creation date, so the alias is not consulted, and parse or store
			// errors give null.
			return ctxKeyStore.GetCreationDate();
		}
		catch (ParseException e) {
			return null;
		}
		catch (KeyStoreException e) {
			return null;
		}
	}

	public java.security.Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// Return the key associated with the given alias.
		if (engineContainsAlias(alias)==false)
			return null;
		else if (!alias.equals(KEY))
		{
			throw new UnrecoverableKeyException("Alias is not a key");
		}
		// Without an own certificate the key type can't be determined, so no key is returned.
		if( this.ownCertificate == null )
		{
			return null;
		}
		// The certificate's public key algorithm picks the wrapper type, and EC also needs the
		// curve parameters taken from that public key.
		String algorithm = this.ownCertificate.getPublicKey().getAlgorithm();
		if(algorithm.equalsIgnoreCase("RSA"))
		{
			return new PrivateKeyRSANonExportable(privateKey);
		}
		else if(algorithm.equalsIgnoreCase("EC"))
		{
			ECPublicKey publickey = (ECPublicKey) this.ownCertificate.getPublicKey();
			return new PrivateKeyECNonExportable(privateKey, publickey.getParams());
		}
		else
		{
			throw new NoSuchAlgorithmException("Not supported key algorithm: " + algorithm);
		}
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		if (engineContainsAlias(alias)==false)
			return false;
		if (alias.startsWith(TRUSTED_CERT_PREFIX))
			return true;
		else
			return false;
	}

	public boolean engineIsKeyEntry(String alias)
	{
		if (engineContainsAlias(alias)==false)
			return false;
		if (alias.equals(KEY))
			return true;
		else
			return false;
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		// The whole stream is buffered because CCLKeyStorePSE.create takes a byte array.
		inputStreamToBuffer(stream, temp);
		byte rawdata[] = temp.toByteArray();

		try {
			ctxKeyStore = CCLKeyStorePSE.create(rawdata, password);
		}
		catch (KeyStoreException e) {
			throw new IOException("Error parsing pse file",e);
		}

		try {
			privateKey = ctxKeyStore.getPrivateKey();
			ownCertificate = ctxKeyStore.getOwnCertificate();
			ownCertificateChain = ctxKeyStore.getOwnCertificateChain();
			trustedCertificates = ctxKeyStore.GetTrustedCertificates();
		}
		catch (KeyStoreException e) {
			throw new IOException("Error parsing pse file",e);
		}
		// engineSize reads privateKey and trustedCertificates, so this must follow the fetches
		// above.
		aliases = new Vector<String>(engineSize());

		if (privateKey != null) {
			aliases.add(KEY);
		}

		// i counts from 1 so the aliases are 1-based while the array index is i-1.
		for (int i=1;i<=trustedCertificates.length;i++) {
			aliases.add(TRUSTED_CERT_PREFIX+i);
			mapTrustedCertificates.put(TRUSTED_CERT_PREFIX+i, trustedCertificates[i-1]);
		}
	}
	
	private void inputStreamToBuffer(InputStream stream, ByteArrayOutputStream temp) throws IOException
	{
			byte buff[] = new byte[4096];
			int read = 0;
			while ((read = stream.read(buff, 0, buff.length)) != -1)
			{
				temp.write(buff, 0, read);
			}
			temp.flush();
	}

	public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException
	{
		throw new KeyStoreException("Operation not supported");
	}

	public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] certificates) throws KeyStoreException
	{
		throw new KeyStoreException("Operation not supported");
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certificates) throws KeyStoreException
	{
		throw new KeyStoreException("Operation not supported");
	}

	public int engineSize()
	{
		// One for the key entry if present plus one per trusted certificate, matching the aliases
		// engineLoad builds.
		int count = 0;
		if (privateKey!=null) {
			count++;
		}
		count += trustedCertificates.length;
		return count;
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		throw new IOException("Operation not supported");
	}
}
