/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): protection of private keys under a
 * password (CCLPrivateKey.jniWrapKey / jniUnwrapKey), as the JCEKS key store keeps them. A wrapped
 * key is a DER PKCS#8 EncryptedPrivateKeyInfo.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/x509.h>
#include <openssl/pkcs12.h>
#include "sapcrypto.h"

/*
 * The only caller (KeyStoreJCEKS) passes algorithm id null, and the id is not read: every key is
 * wrapped with the stand-in's default scheme, PBES2 with PBKDF2 (HMAC-SHA256, a random 8-byte
 * salt, PKCS5_DEFAULT_ITER = 2048 iterations) and AES-256-CBC. The password is taken as UTF-8; a
 * null password counts as the empty one. The native names no exception, so a failure throws
 * IllegalStateException.
 */
JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLPrivateKey, jniWrapKey)(JNIEnv *env, jclass cls, jlong handle, jcharArray password, jstring algID)
{
	ccl_key *k = ccl_get(handle, &ccl_private_key_type);
	PKCS8_PRIV_KEY_INFO *p8;
	X509_SIG *sig = NULL;
	unsigned char *der = NULL;
	char *pass;
	int passlen = 0, len = -1;
	jbyteArray result = NULL;
	if (!k)
		return ccl_bad_handle(env);
	pass = ccl_chars(env, password, &passlen);
	p8 = EVP_PKEY2PKCS8(k->pkey);
	if (p8)
		sig = PKCS8_encrypt(-1, EVP_aes_256_cbc(), pass, passlen, NULL, 0, PKCS5_DEFAULT_ITER, p8);
	if (sig)
		len = i2d_X509_SIG(sig, &der);
	if (len > 0)
		result = ccl_jbytes(env, der, len);
	else
		ccl_throw(env, "java/lang/IllegalStateException", "key wrapping failed");
	OPENSSL_free(der);
	X509_SIG_free(sig);
	PKCS8_PRIV_KEY_INFO_free(p8);
	if (pass)
		OPENSSL_cleanse(pass, passlen);
	free(pass);
	return result;
}

/*
 * data that is no EncryptedPrivateKeyInfo gives 0 (InvalidKeyException on the Java side); an
 * encryption scheme OpenSSL does not know, NoSuchAlgorithmException; a wrong password (or data
 * that does not decrypt to a key), UnrecoverableKeyException.
 */
JNIEXPORT jlong JNICALL JNI_NAME(CCLPrivateKey, jniUnwrapKey)(JNIEnv *env, jclass cls, jbyteArray data, jcharArray pin)
{
	int len, passlen = 0;
	unsigned char *der = ccl_bytes(env, data, &len);
	const unsigned char *p = der;
	X509_SIG *sig = d2i_X509_SIG(NULL, &p, len);
	const X509_ALGOR *alg;
	PKCS8_PRIV_KEY_INFO *p8 = NULL;
	EVP_PKEY *pkey = NULL;
	char *pass;
	free(der);
	if (!sig)
		return 0;
	X509_SIG_get0(sig, &alg, NULL);
	if (!EVP_PBE_find(EVP_PBE_TYPE_OUTER, OBJ_obj2nid(alg->algorithm), NULL, NULL, NULL)) {
		X509_SIG_free(sig);
		ccl_throw(env, "java/security/NoSuchAlgorithmException", "unknown key protection algorithm");
		return 0;
	}
	pass = ccl_chars(env, pin, &passlen);
	p8 = PKCS8_decrypt(sig, pass, passlen);
	if (p8)
		pkey = EVP_PKCS82PKEY(p8);
	PKCS8_PRIV_KEY_INFO_free(p8);
	X509_SIG_free(sig);
	if (pass)
		OPENSSL_cleanse(pass, passlen);
	free(pass);
	if (!pkey) {
		ccl_throw(env, "java/security/UnrecoverableKeyException", "wrong password or damaged key");
		return 0;
	}
	return CCL_HANDLE(ccl_key_new(pkey, 1));
}
