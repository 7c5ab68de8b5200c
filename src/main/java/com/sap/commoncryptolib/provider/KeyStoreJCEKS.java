package com.sap.commoncryptolib.provider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.crypto.SealedObject;

public class KeyStoreJCEKS
    extends KeyStoreSpi
{
    private Hashtable<String,KeyStoreEntry> entries = new Hashtable<String,KeyStoreEntry>();

    private final static int VERSION_1 = 1;

    private final static int VERSION_2 = 2;

    /* Magic number of JKS keystores. */
    private final static int JKS_MAGIC = 0xfeedfeed;

    /**
     * Magic number of JCEKS keystores.
     */
    private final static int JCEKS_MAGIC = 0xCECECECE;

    /* Secret key */
    private final static int SECRET_KEY = 0x03;

    /**
     * Returns the key associated with the given alias, using the given
     * password to recover it.
     *
     * @param alias the alias name
     * @param password the password for recovering the key
     *
     * @return the requested key, or null if the given alias does not exist
     * or does not identify a key-related entry.
     *
     * @exception NoSuchAlgorithmException if the algorithm for recovering the
     * key cannot be found
     * @exception UnrecoverableKeyException if the key cannot be recovered
     * (e.g., the given password is wrong).
     */
    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        KeyStoreEntry entry = entries.get(alias.toLowerCase());
        if (entry != null)
            return entry.getKey(password);
        else
            return null;
    }

    /**
     * Returns the certificate chain associated with the given alias.
     *
     * The certificate chain must have been associated with the alias
     * by either the engineSetKeyEntry or engineSetEntry
     * method if the entry contains a private key and its certificate
     * chain.
     *
     * @param alias the alias name
     *
     * @return the certificate chain (ordered with the user's certificate first
     * and the root certificate authority last), or null if the given alias
     * does not exist or does not contain a certificate chain
     */
    public Certificate[] engineGetCertificateChain(String alias)
    {
        KeyStoreEntry entry = entries.get(alias.toLowerCase());
        if (entry != null)
        {
            return entry.getCertificateChain();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the certificate associated with the given alias.
     *
     * If the given alias name identifies an entry
     * created by a call to engineSetCertificateEntry,
     * or created by a call to engineSetEntry
     * with a TrustedCertificateEntry,
     * then the trusted certificate contained in that entry is returned.
     *
     * If the given alias name identifies an entry
     * created by a call to engineSetKeyEntry,
     * or created by a call to engineSetEntry
     * with a PrivateKeyEntry,
     * then the first element of the certificate chain in that entry
     * is returned.
     *
     * @param alias the alias name
     *
     * @return the certificate, or null if the given alias does not exist or
     * does not contain a certificate.
     */
    public Certificate engineGetCertificate(String alias)
    {
        KeyStoreEntry entry = entries.get(alias.toLowerCase());
        if (entry != null)
            return entry.getCertificate();
        else
            return null;
    }

    /**
     * Returns the creation date of the entry identified by the given alias.
     *
     * @param alias the alias name
     *
     * @return the creation date of this entry, or null if the given alias does
     * not exist
     */
    public Date engineGetCreationDate(String alias)
    {
        KeyStoreEntry entry = entries.get(alias.toLowerCase());
        if (entry != null)
            return entry.getCreationDate();
        else
            return null;
    }

    /**
     * Returns true if the entry identified by the given alias
     * was created by a call to engineSetKeyEntry,
     * or created by a call to engineSetEntry
     * with a PrivateKeyEntry or a SecretKeyEntry.
     *
     * @param alias the alias for the keystore entry to be checked
     *
     * @return true if the entry identified by the given alias is a
     * key-related entry, false otherwise.
     */
    public boolean engineIsKeyEntry(String alias)
    {
        KeyStoreEntry entry = entries.get(alias.toLowerCase());
        if (entry != null)
            return entry.isKey();
        else
            return false;
    }

    /**
     * Returns true if the entry identified by the given alias was created by
     * a call to engineSetCertificateEntry,
     * or created by a call to engineSetEntry
     * with a TrustedCertificateEntry.
     *
     * @param alias the alias for the keystore entry to be checked
     *
     * @return true if the entry identified by the given alias contains a
     * trusted certificate, false otherwise.
     */
    public boolean engineIsCertificateEntry(String alias)
    {
        KeyStoreEntry entry = entries.get(alias.toLowerCase());
        if (entry != null)
            return entry.isCertificate();
        else
            return false;
    }

    /**
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the given certificate.
     *
     * This method attempts to match the given certificate with each
     * keystore entry. If the entry being considered was
     * created by a call to engineSetCertificateEntry,
     * or created by a call to engineSetEntry with a
     * TrustedCertificateEntry, then the given certificate is
     * compared to that entry's certificate. If the entry being considered was
     * created by a call to engineSetKeyEntry,
     * or created by a call to engineSetEntry with a
     * PrivateKeyEntry, then the given certificate is compared to
     * the first element of that entry's certificate chain.
     *
     * @param cert the certificate to match with.
     *
     * @return the (alias) name of the first entry with matching certificate,
     * or null if no such entry exists in this keystore.
     */
    public String engineGetCertificateAlias(Certificate cert)
    {
        if (cert != null)
        {
            Enumeration<String> hashElements = entries.keys();
            while (hashElements.hasMoreElements())
            {
                String alias = hashElements.nextElement();
                KeyStoreEntry entry = entries.get(alias);

                /* get entry's certificate */
                Certificate entryCert = entry.getCertificate();

                if (entryCert != null)
                {
                    if (entryCert.equals(cert))
                        return alias;
                }
            }
        }
        return null;
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     *
     * @param alias the alias name
     *
     * @exception KeyStoreException if the entry cannot be removed.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        synchronized (entries)
        {
            entries.remove(alias.toLowerCase());
        }
    }

    /**
     * Lists all the alias names of this keystore.
     *
     * @return enumeration of the alias names
     */
    public Enumeration<String> engineAliases()
    {
        return entries.keys();
    }

    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias the alias name
     *
     * @return true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias)
    {
        return entries.containsKey(alias.toLowerCase());
    }

    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore
     */
    public int engineSize()
    {
        return entries.size();
    }

    /**
     * Starts the integrity digest for load and store. Both must feed exactly the same bytes in the
     * same order, or every stored keystore fails its check on load.
     */
    private MessageDigest getPreKeyedHash(char[] password)
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        // "SHA" is the standard name for SHA-1, so the trailing hash is 20 bytes.
        MessageDigest md = MessageDigest.getInstance("SHA");

        // Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00, 0x41, and a
        // 3-char password gives 6 bytes.
        byte[] passwdBytes = new byte[password.length * 2];
        for (int i = 0, j = 0; i < password.length; i++)
        {
            passwdBytes[j++] = (byte) (password[i] >> 8);
            passwdBytes[j++] = (byte) password[i];
        }
        md.update(passwdBytes);
        // Clears the temporary copy of the password once it has been fed to the digest.
        for (int i = 0; i < passwdBytes.length; i++)
        {
            passwdBytes[i] = 0;
        }
        
        /* UTF-8 (necessary for non-latin password) */
        md.update("Mighty Aphrodite".getBytes("UTF8"));
        // The digest is returned already holding the password and suffix; the caller then runs the
        // keystore bytes through it.
        return md;
    }

    /**
     * Loads the keystore from the given stream of JCEKS keystore format.
     *
     * This method is called from KeyStore.load.
     */
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // A null stream leaves the current entries untouched.
        if (stream == null)
            return;

        /** serialize */
        synchronized (entries)
        {
            DataInputStream dataStream = null;
            MessageDigest md = null;

            // Without a password no digest is computed and the trailing hash is never read.
            if (password != null)
            {
                md = getPreKeyedHash(password);
                dataStream = new DataInputStream(new DigestInputStream(stream,
                                                                       md));
            }
            else
            {
                dataStream = new DataInputStream(stream);
            }

            ParserContext context = new ParserContext(dataStream);

            try
            {
                // Existing entries are dropped before parsing, so only what this stream contains
                // is kept.
                entries.clear();
                context.parseHeader();

                /* Read the entries from the input stream */
                int numEntries = dataStream.readInt();

                for (int i = 0; i < numEntries; i++)
                {
                    // Tags 1, 2 and SECRET_KEY (3) must match the values each entry's encode
                    // writes.
                    int type = dataStream.readInt();
                    String alias = dataStream.readUTF();
                    Date date = new Date(dataStream.readLong());

                    KeyStoreEntry entry = null;

                    /* Instantiate an appropriate keystore entry */
                    if (type == 1) /* Private Key Entry */
                    {
                        entry = new PrivateKeyEntry(alias, date);
                    }
                    else if (type == 2) /* Trusted Certificate Entry */
                    {
                        entry = new TrustedCertEntry(alias, date);
                    }
                    else if (type == SECRET_KEY) /* Secret Key Entry */
                    {
                        entry = new SecretKeyEntry(alias, date);
                    }
                    else /* UNKNOWN */
                    {
                        throw new IOException("Unrecognized keystore entry");
                    }
                    // Each entry reads its own body right after the shared tag, alias and date.
                    entry.parse(context);
                    entries.put(alias.toLowerCase(), entry);
                }

                /* If a password has been provided, we check the keystore */
                /* integrity */

                if (password != null)
                {
                    // digest() is taken before the stored hash is read, so the DigestInputStream
                    // has hashed everything except those trailing bytes. Reversing these steps
                    // would fold the stored hash into the result.
                    byte[] computed = md.digest();            /* Get the hash */
                    byte[] actual = new byte[computed.length];
                    // A stream that ends before the full hash throws EOFException.
                    dataStream.readFully(actual);

                    boolean result = true;

                    /* Compare the computed hash with the stored one */
                    for (int i = 0; i < computed.length; i++)
                    {
                        if (computed[i] != actual[i])
                        {
                            result = false;
                            break;
                        }
                    }
                    if (result == false)
                    {
                        // A failed check leaves the keystore empty rather than holding the
                        // unverified entries.
                        entries.clear();
                        throw new IOException("Keystore was tampered with, or "
                                            + "password was incorrect");
                    }
                }
            }
            finally
            {
                // Closing here also closes the caller's stream.
                context.cleanup();
            }
        }
    }

    /**
     * Assigns the given key to the given alias, protecting it with the
     * given password.
     *
     * @param alias the alias name
     * @param key the key to be associated with the alias
     * @param password the password to protect the key
     * @param certificateChain the certificate chain for the key
     *
     * @exception KeyStoreException if the given key cannot be protected, or
     * this operation fails for some other reason.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password,
                                  Certificate[] certificateChain)
        throws KeyStoreException
    {
        /* serialize */
        synchronized (entries)
        {
        	try
        	{
	        	// Only private keys are accepted. This exception, like any other below, reaches
	        	// the caller wrapped in a new KeyStoreException.
	        	if(!(key instanceof PrivateKey))
	        	{
	        		throw new KeyStoreException("This keystore supports only PrivateKey entries");
	        	}
	            PrivateKeyEntry entry = new PrivateKeyEntry(alias, new Date());
	            // The chain is copied so later changes to the caller's array don't reach the
	            // entry. An empty chain is stored as null, so getCertificate returns null and
	            // encode writes zero certificates.
	            if (certificateChain != null &&
	                certificateChain.length != 0)
	            {
	                entry.chain = certificateChain.clone();
	            }
	            else
	            {
	                entry.chain = null;
	            }
	            // Only the wrapped form is kept; the password is needed again to unwrap it in
	            // getKey.
	            entry.protectedKey = CCLPrivateKey.create((PrivateKey)key).wrapKey(password, null);
	            // Aliases set through this class are stored lowercased to match the lowercased
	            // lookups.
	            entries.put(alias.toLowerCase(), entry);
        	}
        	catch(Exception e)
        	{
        		throw new KeyStoreException(e);
        	}
        }

    }

    /**
     * Assigns the given key (that has already been protected) to the given
     * alias.
     *
     * @param alias the alias name
     * @param key the key (in protected format) to be associated with the alias
     * @param certificateChain the certificate chain for the key
     *
     * @exception KeyStoreException if this operation fails.
     */
    public void engineSetKeyEntry(String alias, byte[] key,
                                  Certificate[] certificateChain)
        throws KeyStoreException
    {
        /* serialize */
        synchronized (entries)
        {
            PrivateKeyEntry entry = new PrivateKeyEntry(alias, new Date());
            // A null key throws NullPointerException here. The bytes are stored as given and are
            // only checked when getKey unwraps them.
            entry.protectedKey = key.clone();
            if (certificateChain != null &&
                certificateChain.length != 0)
            {
                entry.chain = certificateChain.clone();
            }
            else
            {
                entry.chain = null;
            }
            entries.put(alias.toLowerCase(), entry);
        }
    }

    /**
     * Assigns the given certificate to the given alias.
     *
     * If the given alias already exists in this keystore and identifies a
     * <i>trusted certificate entry</i>, the certificate associated with it is
     * overridden by the given certificate.
     *
     * @param alias the alias name
     * @param cert the certificate
     *
     * @exception KeyStoreException if the given alias already exists and does
     * not identify a trusted certificate entry, or this operation fails
     * for some other reason.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
        /* serialize */
        synchronized (entries)
        {
            KeyStoreEntry entry = entries.get(alias.toLowerCase());
            if (entry != null)
            {
                // A key entry under the same alias is never replaced by a certificate.
                if (!entry.isCertificate())
                {
                    if (entry instanceof PrivateKeyEntry)
                        throw new KeyStoreException("Cannot overwrite "
                                                  + "own certificate");
                    else if (entry instanceof SecretKeyEntry)
                        throw new KeyStoreException("Cannot overwrite "
                                                  + "secret key");
                }
            }
            // An existing trusted certificate entry is replaced wholesale, including a new
            // creation date.
            TrustedCertEntry trustedCertEntry =
                new TrustedCertEntry(alias, new Date());
            trustedCertEntry.cert = cert;
            entries.put(alias.toLowerCase(), trustedCertEntry);
        }
    }

    /**
     * Stores this keystore to the given output stream, and protects its
     * integrity with the given password.
     *
     * @param stream the output stream to which this keystore is written.
     * @param password the password to generate the keystore integrity check
     *
     * @exception IOException if there was an I/O problem with data
     * @exception NoSuchAlgorithmException if the appropriate data integrity
     * algorithm could not be found
     * @exception CertificateException if any of the certificates included in
     * the keystore data could not be stored
     */
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // Stores always end with the keyed hash, so a password is required.
        if (password == null)
            throw new IllegalArgumentException("password can't be null");


        MessageDigest md = getPreKeyedHash(password);
        WriterContext context = new WriterContext(stream, md);

        try {
            // Every byte written through this stream, from the magic number on, goes into the
            // digest.
            context.getDataStream().writeInt(JCEKS_MAGIC);

            /**
             * always write the latest version
             */
            context.getDataStream().writeInt(VERSION_2);

            synchronized (entries) {
                // The count must equal the number of entries encoded below, or load reads past or
                // short of the entries.
                context.getDataStream().writeInt(entries.size());
                Enumeration<String> aliases = entries.keys();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    KeyStoreEntry entry = entries.get(alias);
                    // Each entry writes its own tag, alias, date and body.
                    entry.encode(context);
                }
            }

            /* Generate the keyed hash over the stream */
            context.getDataStream().write(md.digest());
            // Flushes the hash through the DataOutputStream so it reaches the caller's stream.
            context.getDataStream().flush();
        }
        finally
        {
            // Closing here also closes the caller's stream.
            context.cleanup();
        }
    }


  /**
   * Returns an RSA or EC key wrapper. A null unwrap result and any other algorithm give null,
   * which getKey passes on to the caller.
   */
  private static PrivateKey unwrapPrivateKey(byte[] encryptedPrivateKey, char[] authenticationPassword) throws InvalidKeyException, UnrecoverableKeyException, NoSuchAlgorithmException
  {
    CCLPrivateKey key = CCLPrivateKey.unwrapKey(encryptedPrivateKey, authenticationPassword);
    if(null != key)
    {
      String algo = key.getStringProperty("alg");
      if(null == algo)
      {
        throw new InvalidKeyException("failed to get algorithm of key");
      }

      if(algo.equals("RSA"))
      {
        return new PrivateKeyRSA(key);          
      }
      else if(algo.equals("EC"))
      {
        String curvename = key.getStringProperty("ec.name");
        try
        {
          // The curve is looked up by the stored "ec.name"; a bad spec becomes
          // InvalidKeyException, which getKey turns into UnrecoverableKeyException.
          return new PrivateKeyEC(key, SupportedCurves.getGenSpec(curvename).getSpec());
        }
        catch( InvalidParameterSpecException e)
        {
          throw new InvalidKeyException(e);
        }
      }
    }
    else
    {
      // invalid key.
      return null;
    }
    // other algorithms are not supported
    return null;
  }

  /**
   * Reads exactly length bytes without trusting length up front. The buffer starts at no more than
   * 8192 bytes and at most doubles per round, so a bogus huge length fails with EOFException once
   * the real data runs out, long before that much memory is allocated. A length of 0 returns an
   * empty array; a negative length is rejected.
   */
  private static byte[] readBytes(DataInputStream in, int length) throws IOException
  {
    if (length < 0)
    {
      throw new IOException("Invalid keystore format (negative length)");
    }
    // Example: length 20000 reads into 8192 bytes, grows to 16384, then to 20000 and returns.
    byte[] data = new byte[Math.min(length, 8192)];
    int pos = 0;
    while (true)
    {
      in.readFully(data, pos, data.length - pos);
      pos = data.length;
      if (pos == length)
      {
        return data;
      }
      // The 2L keeps the doubling in long arithmetic so it cannot overflow int before the min with
      // length.
      data = Arrays.copyOf(data, (int) Math.min(length, 2L * pos));
    }
  }

  /**
   * Deserializes one SealedObject with limits on total bytes, object count and allowed classes.
   * Limit failures throw SecurityException, which is unchecked and so not an IOException.
   */
  private static SealedObject readSecretKeyObject(InputStream in)
      throws IOException, ClassNotFoundException {
    /*
     *  read sealed object from stream
     */
    InputStream finputStream = new FilterInputStream(in) {
      // Counts only bytes actually read through this filter.
      private long length = 0;
      @Override
      public int read(byte[] buffer, int offset, int len) throws IOException {
        int ret = super.read(buffer, offset, len);
        if (ret > 0) {
          length += ret;
          checkForMaxBytes();
        }
        return ret;
      }

      @Override
      public int read() throws IOException {
        int value = super.read();
        if (value != -1) {
          length += 1;
          checkForMaxBytes();
        }
        return value;
      }

      private void checkForMaxBytes() throws IOException {
        // More than 10,000,000 bytes aborts the read.
        if (length > 10000000) {
          Logger.getGlobal().warning("SecretKey deserialization fails due to many bytes. Limit is 10000000");
          throw new SecurityException("SecretKey deserialization deserialization fails due to many bytes from stream. Limit is 10000000");
        }
      }
    };
    return (SealedObject) new ObjectInputStream(finputStream) {

      private long objCount = 0;
      // resolveObject below is called only once this is enabled.
      boolean resolveObjectEnabled = enableResolveObject(true);

      @Override
      protected Class<?> resolveClass(ObjectStreamClass osc)
          throws IOException, ClassNotFoundException {
        Class<?> c = super.resolveClass(osc);
        // Allows SealedObject, its supertypes and subtypes, arrays, BitSet, ArrayList, String and
        // Number subclasses; any other class aborts before it is instantiated.
        if (!c.equals(SealedObject.class) && !c.isAssignableFrom(SealedObject.class) &&
            !SealedObject.class.isAssignableFrom(c) && !c.isArray() && !c.equals(BitSet.class) &&
            !c.equals(ArrayList.class) && !c.equals(String.class) && !Number.class.isAssignableFrom(c)) {
          throw new SecurityException("SecretKey deserialization fails due to deserialize unauthorized " + c);
        }
        return c;
      }

      @Override
      protected Object resolveObject(Object obj) throws IOException {
        // Post-increment means objects 1 through 1025 pass and the 1026th throws.
        if (objCount++ > 1024) {
          Logger.getGlobal().warning("SecretKey deserialization fails due too many objects from stream. Limit is 1024");
          throw new SecurityException("SecretKey deserialization fails due too many objects from stream. Limit is 1024");
        }
        return super.resolveObject(obj);
      }
    }.readObject();
  }
  /**
     * Private key and certificate
     */
    private final static class PrivateKeyEntry extends KeyStoreEntry
    {
        /**
         * protectedKey is the wrapped form; chain is null when no certificates were given.
         */
        byte[] protectedKey;
        Certificate chain[];

        PrivateKeyEntry(String alias, Date date)
        {
            super(alias, date);
        }

        public String toString()
        {
            return "Private Key";
        }

        public boolean isKey()
        {
            return true;
        }

        /**
         * Unwrapping needs the password used when the key was wrapped; an unwrap failure becomes
         * UnrecoverableKeyException.
         */
        public Key getKey(char[] password) throws UnrecoverableKeyException,
					  NoSuchAlgorithmException
        {
		if(protectedKey == null) throw new UnrecoverableKeyException("Private Key Object contains no data");
		try
		{
		  return KeyStoreJCEKS.unwrapPrivateKey(protectedKey, password);
		} catch ( InvalidKeyException e )
		{
		  throw new UnrecoverableKeyException("Failed to unwrap the Private Key Object");
		}
        }

        public Certificate getCertificate()
        {
            return ((chain != null)
                    ? (chain.length > 0) ? chain[0] : null
                    : null);
        }

        public Certificate[] getCertificateChain()
        {
            // Returns a copy so callers cannot change the stored chain.
            return (chain != null) ? chain.clone() : null;
        }

        /**
         * Body: int length, key bytes, int certificate count, then per certificate an optional
         * type string (version 2), an int length and the encoded bytes.
         */
        public void parse(ParserContext context)
            throws IOException, CertificateException
        {
            DataInputStream dataStream = context.getDataInputStream();

			/* Read the (entry) key  */
			try {
				// An allocation failure from a huge length is reported as a format error rather
				// than escaping as an Error.
				protectedKey = readBytes(dataStream, dataStream.readInt());
			} catch (OutOfMemoryError e) {
				throw new IOException("Keysize too big");
			}

			/* Read the certificate chain */
			int numOfCerts = dataStream.readInt();
			ArrayList<Certificate> certs = new ArrayList<Certificate>();

			// A count of zero or below reads nothing and leaves chain null.
			for (int i = 0; i < numOfCerts; i++) {
				CertificateFactory cf = context.parseCertificate();

				// read the certificate data
				byte[] encoded = null;
				try {
					encoded = readBytes(dataStream, dataStream.readInt());
				} catch (OutOfMemoryError e) {
					throw new IOException("Certificate too big");
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
				certs.add(cf.generateCertificate(bais));
			}
			if (numOfCerts > 0) {
				chain = certs.toArray(new Certificate[certs.size()]);
			}
        }

        /**
         * Always writes the type before each certificate, so the output is only readable as
         * version 2, matching the version engineStore writes.
         */
        public void encode(WriterContext context)
            throws IOException, CertificateException
        {
            DataOutputStream dataStream = context.getDataStream();

            dataStream.writeInt(1);                    /* private key tag */
            dataStream.writeUTF(alias);
            dataStream.writeLong(date.getTime());

            dataStream.writeInt(protectedKey.length);
            dataStream.write(protectedKey);

            int numOfCerts = (chain == null) ? 0 : chain.length;
            dataStream.writeInt(numOfCerts);

            for (int i = 0; i < numOfCerts; i++)
            {
                byte[] encoded = chain[i].getEncoded();
                // Must come before the length, in the order parseCertificate reads it.
                dataStream.writeUTF(chain[i].getType());
                dataStream.writeInt(encoded.length);
                dataStream.write(encoded);
            }
        }
    }


    /**
     * Trusted certificate
     */
    private final static class TrustedCertEntry extends KeyStoreEntry
    {
        Certificate cert;

        TrustedCertEntry(String alias, Date date)
        {
            super(alias, date);
        }

        public String toString()
        {
            return "Trusted Certificate";
        }

        public boolean isCertificate()
        {
            return true;
        }

        public Certificate getCertificate()
        {
            return cert;
        }

        public void parse(ParserContext context)
            throws IOException, CertificateException
        {
            DataInputStream dataStream = context.getDataInputStream();

            /*
             * Read the certificate
             */
            CertificateFactory cf = context.parseCertificate();

			byte buffer[] = null;
			try {
				buffer = readBytes(dataStream, dataStream.readInt());
			} catch (OutOfMemoryError e) {
				throw new IOException("Certificate too big");
			}
            cert = cf.generateCertificate(new ByteArrayInputStream(buffer));
        }

        public void encode(WriterContext context)
            throws IOException, CertificateException
        {
            DataOutputStream dataStream = context.getDataStream();

            dataStream.writeInt(2); /* trusted cert entry tag */
            dataStream.writeUTF(alias);
            dataStream.writeLong(date.getTime());

            byte[] encoded = cert.getEncoded();
            dataStream.writeUTF(cert.getType());
            dataStream.writeInt(encoded.length);
            dataStream.write(encoded);
        }
    }

    /**
     * Secret key
     */
    private final static class SecretKeyEntry extends KeyStoreEntry
    {
        private SealedObject sealedKey;

        SecretKeyEntry(String alias, Date date)
        {
            super(alias, date);
        }

        SecretKeyEntry(String alias, Date date, SealedObject key)
        {
            super(alias, date);
            this.sealedKey = key;
        }

        public String toString()
        {
            return "Secret Key";
        }

        public boolean isKey()
        {
            return true;
        }

        /**
         * Secret keys are loaded and written back by store but never returned.
         */
        public Key getKey(char[] password) throws UnrecoverableKeyException
        {
		throw new UnrecoverableKeyException("SecretKey entries are not supported by this keystore");
        }

        public void parse(ParserContext context)
            throws IOException, CertificateException
        {
            try
            {
                // The sealed object is read straight from the shared stream, right after the
                // entry's date.
                sealedKey = readSecretKeyObject(context.getDataInputStream());
            } catch (ClassNotFoundException e) {
                throw new IOException(e.getMessage());
            }
        }

        public void encode(WriterContext context)
            throws IOException, CertificateException
        {
            DataOutputStream dataStream = context.getDataStream();

            dataStream.writeInt(KeyStoreJCEKS.SECRET_KEY);
            dataStream.writeUTF(alias);
            dataStream.writeLong(date.getTime());
            // A fresh ObjectOutputStream per entry writes its own stream header, matching the
            // fresh ObjectInputStream readSecretKeyObject creates per entry.
            new ObjectOutputStream(dataStream).writeObject(sealedKey);
        }
    }

    /**
     * A key entry in the keystore
     */
    private abstract static class KeyStoreEntry
    {
        protected String alias;
        protected Date date; // the creation date of this entry

        KeyStoreEntry(String alias, Date date)
        {
            this.alias = alias;
            this.date = date;
        }

        /**
         * Returns whether this entry refers to a key.
         */
        public boolean isKey()
        {
            return false;
        }

        /**
         * Returns the key associated with this key entry, using the given
         * password to recover it.
         *
         * @param password the password for recovering the private key. The
         * password needs to be the same as the one used when the key was
         * stored.
         */
        public Key getKey(char[] password) throws UnrecoverableKeyException,
                                                  NoSuchAlgorithmException
        {
            return null;
        }

        /**
         * Returns whether this entry refers to a certificate.
         */
        public boolean isCertificate()
        {
            return false;
        }

        /**
         * Returns the certificate associated with this certificate entry.
         */
        public Certificate getCertificate()
        {
            return null;
        }

        /**
         * Returns the certificate chain associated with this key entry
         */
        public Certificate[] getCertificateChain()
        {
            return null;
        }

        /**
         * Returns the creation date of this entry.
         */
        public Date getCreationDate()
        {
            return date;
        }

        public void parse(ParserContext context)
                throws IOException, CertificateException {
        }

        public void encode(WriterContext context)
            throws IOException, CertificateException
        {
        }
    }

    /**
     * Holds the header state needed to read certificates: version 1 uses one X.509 factory,
     * version 2 reads a type per certificate.
     */
    private static final class ParserContext {
        private Hashtable<String,CertificateFactory> factory;
        private CertificateFactory default_factory;
        private int version;
        
        private ObjectInputStream ois;

        private DataInputStream dis;
        
        public ParserContext(DataInputStream dis) {
            this.dis = dis;
        }

        void parseHeader() throws IOException, CertificateException
        {
            int xMagic = dis.readInt();
            // Both the JCEKS and JKS magic numbers are accepted.
            if ((xMagic != JCEKS_MAGIC) && (xMagic != JKS_MAGIC))
            {
                throw new IOException("Invalid keystore format " +
                                       "(wrong MAGIC code)");
            }
            /**
             * Version management:
             *
             * Version 1: all certificates are read as X.509.
             *
             * Version 2: the certificate type is stored before each
             * certificate.
             */
            version = dis.readInt();
            // Any version other than 1 or 2 is rejected before entries are read.
            if (version == VERSION_2) {
                factory = new Hashtable<String,CertificateFactory>(3);
            } else if (version == VERSION_1) {
                default_factory = CertificateFactory.getInstance("X509");
            } else {
                throw new IOException("Invalid keystore format " +
                                       "(wrong version: " + version + ")");
            }            
        }
        
        /**
         * In version 1 nothing is read here; in version 2 the certificate's type string is
         * consumed before its length.
         */
        CertificateFactory parseCertificate() throws CertificateException, IOException {
            if (version == VERSION_1) {
                return default_factory;
            }
            
            String type = dis.readUTF();
            // Factories are cached by type so repeated types in one keystore reuse one instance.
            if (factory.containsKey(type)) {
                return factory.get(type);
            }
            CertificateFactory cf = CertificateFactory.getInstance(type);
            factory.put(type, cf);
            
            return cf;
        }

        public ObjectInputStream getObjectStream() throws IOException {
            if (ois == null) {
                ois = new ObjectInputStream(dis);
            }
            return ois;
        }

        public DataInputStream getDataInputStream() throws IOException {
            return dis;
        }
        
        /**
         * Close failures are ignored so cleanup never replaces an exception already in flight.
         */
        public void cleanup() {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ioe) {
            }
        }
    }
    
    /**
     * Routes all output through a DigestOutputStream so the trailing hash covers every byte
     * written before it.
     */
    private static final class WriterContext {
        public DataOutputStream dos;
        public ObjectOutputStream oos;
        private MessageDigest md;
        
        public WriterContext(OutputStream os, MessageDigest md) {
            this.md = md;
            dos = new DataOutputStream(new DigestOutputStream(os, this.md));
        }

        public DataOutputStream getDataStream() {
            return dos;
        }
        
        public void cleanup() {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException ioe) {
            }
        }

    }
    
}
