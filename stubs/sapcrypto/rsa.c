/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): RSA keys, their properties and
 * their import from the values of the JDK's key specs.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>
#include "sapcrypto.h"

/* the property names and the OpenSSL parameters they read, public ones first */
static const char *rsa_props[][2] = {
	{ "rsa.modulus", OSSL_PKEY_PARAM_RSA_N }, { "rsa.pubex", OSSL_PKEY_PARAM_RSA_E },
	{ "rsa.privex", OSSL_PKEY_PARAM_RSA_D }, { "rsa.prime1", OSSL_PKEY_PARAM_RSA_FACTOR1 },
	{ "rsa.prime2", OSSL_PKEY_PARAM_RSA_FACTOR2 }, { "rsa.exp1", OSSL_PKEY_PARAM_RSA_EXPONENT1 },
	{ "rsa.exp2", OSSL_PKEY_PARAM_RSA_EXPONENT2 }, { "rsa.coeff", OSSL_PKEY_PARAM_RSA_COEFFICIENT1 },
};
#define RSA_PROPS (sizeof(rsa_props) / sizeof(rsa_props[0]))

int ccl_rsa_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out)
{
	BIGNUM *bn = NULL;
	size_t i;
	int len;
	for (i = 0; i < RSA_PROPS; i++)
		if (strcmp(name, rsa_props[i][0]) == 0)
			break;
	if (i == RSA_PROPS || !EVP_PKEY_get_bn_param(pkey, rsa_props[i][1], &bn))
		return -1;
	len = ccl_bn_out(bn, out);
	BN_clear_free(bn);
	return len;
}

/* an RSA key from the first count values of rsa_props' order; throws InvalidKeyException */
static jlong import_rsa(JNIEnv *env, jbyteArray *values, int count)
{
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
	EVP_PKEY *pkey = NULL;
	BIGNUM *bns[RSA_PROPS] = { NULL };
	int i, ok = bld && ctx;
	for (i = 0; ok && i < count; i++) {
		bns[i] = ccl_bn(env, values[i]);
		ok = bns[i] && OSSL_PARAM_BLD_push_BN(bld, rsa_props[i][1], bns[i]);
	}
	ok = ok && (params = OSSL_PARAM_BLD_to_param(bld)) && EVP_PKEY_fromdata_init(ctx) > 0
	                && EVP_PKEY_fromdata(ctx, &pkey, count > 2 ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params) > 0;
	for (i = 0; i < count; i++)
		BN_clear_free(bns[i]);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	EVP_PKEY_CTX_free(ctx);
	if (!ok) {
		ccl_throw(env, "java/security/InvalidKeyException", "invalid RSA key values");
		return 0;
	}
	return CCL_HANDLE(ccl_key_new(pkey, count > 2));
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLPrivateKey, jniImportRSAKey)(JNIEnv *env, jclass cls, jbyteArray modulus, jbyteArray publicExponent,
                jbyteArray privateExponent, jbyteArray primeP, jbyteArray primeQ, jbyteArray primeExponentP, jbyteArray primeExponentQ,
                jbyteArray crtCo)
{
	jbyteArray values[] = { modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCo };
	return import_rsa(env, values, 8);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLPublicKey, jniImportRSAKey)(JNIEnv *env, jclass cls, jbyteArray modulus, jbyteArray exponent)
{
	jbyteArray values[] = { modulus, exponent };
	return import_rsa(env, values, 2);
}
