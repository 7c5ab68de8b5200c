/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): the TLS PRF of
 * CCLPseudoRandomKeyGenerator on OpenSSL's EVP_KDF "TLS1-PRF".
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/kdf.h>
#include "sapcrypto.h"

/*
 * algorithm is what the JDK's Tls*ParameterSpec.getPRFHashAlg() gives: "NONE" for TLS 1.0 and 1.1
 * (the PRF on MD5 and SHA-1), else the TLS 1.2 PRF's hash ("SHA-256", "SHA-384"). The Java side
 * names no exception; a failure throws IllegalStateException.
 */
JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLPseudoRandomKeyGenerator, jniGetPRFBytes)(JNIEnv *env, jclass cls, jstring algorithm, jbyteArray secret, jbyteArray seed, jint numberOfBytes)
{
	char *alg = ccl_str(env, algorithm);
	const EVP_MD *md = alg && strcmp(alg, "NONE") == 0 ? EVP_get_digestbyname("MD5-SHA1") : ccl_md(alg);
	EVP_KDF *kdf = EVP_KDF_fetch(NULL, "TLS1-PRF", NULL);
	EVP_KDF_CTX *ctx = EVP_KDF_CTX_new(kdf);
	OSSL_PARAM params[4];
	unsigned char *key, *salt, *out = NULL;
	int keylen, saltlen, ok = 0;
	jbyteArray result = NULL;
	key = ccl_bytes(env, secret, &keylen);
	salt = ccl_bytes(env, seed, &saltlen);
	if (md && ctx && key && salt && numberOfBytes > 0 && (out = malloc(numberOfBytes))) {
		params[0] = OSSL_PARAM_construct_utf8_string(OSSL_KDF_PARAM_DIGEST, (char *)EVP_MD_get0_name(md), 0);
		params[1] = OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_SECRET, key, keylen);
		params[2] = OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_SEED, salt, saltlen);
		params[3] = OSSL_PARAM_construct_end();
		ok = EVP_KDF_derive(ctx, out, numberOfBytes, params) > 0;
	}
	if (ok)
		result = ccl_jbytes(env, out, numberOfBytes);
	else
		ccl_throw(env, "java/lang/IllegalStateException", "TLS PRF failed");
	OPENSSL_clear_free(out, out ? numberOfBytes : 0);
	OPENSSL_clear_free(key, key ? keylen : 0);
	free(salt);
	free(alg);
	EVP_KDF_CTX_free(ctx);
	EVP_KDF_free(kdf);
	return result;
}
