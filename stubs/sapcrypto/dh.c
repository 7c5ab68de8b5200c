/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): Diffie-Hellman parameters and keys
 * (PKCS#3: prime p, generator g and the private value length l, which the Java side reads as
 * dh.qsize), and the PKCS#3 DHParameter DER for CCLAsn1.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/decoder.h>
#include <openssl/param_build.h>
#include <openssl/x509.h>
#include "sapcrypto.h"

/* DH parameters from p, g and l (0: none), or with y a DH public key on them; NULL on failure */
static EVP_PKEY *dh_from(const BIGNUM *p, const BIGNUM *g, int l, const BIGNUM *y)
{
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "DH", NULL);
	EVP_PKEY *pkey = NULL;
	if (bld && ctx && p && g && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_FFC_P, p) && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_FFC_G, g)
	                && (l <= 0 || OSSL_PARAM_BLD_push_int(bld, OSSL_PKEY_PARAM_DH_PRIV_LEN, l))
	                && (!y || OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PUB_KEY, y)) && (params = OSSL_PARAM_BLD_to_param(bld))
	                && EVP_PKEY_fromdata_init(ctx) > 0)
		EVP_PKEY_fromdata(ctx, &pkey, y ? EVP_PKEY_PUBLIC_KEY : EVP_PKEY_KEY_PARAMETERS, params);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	EVP_PKEY_CTX_free(ctx);
	return pkey;
}

/* the private value length l of the parameters or key, 0 if they set none */
static int priv_len(EVP_PKEY *pkey)
{
	int l = 0;
	return EVP_PKEY_get_int_param(pkey, OSSL_PKEY_PARAM_DH_PRIV_LEN, &l) ? l : 0;
}

int ccl_dh_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out)
{
	const char *param = strcmp(name, "dh.prime") == 0 ? OSSL_PKEY_PARAM_FFC_P
	                : strcmp(name, "dh.generator") == 0 ? OSSL_PKEY_PARAM_FFC_G
	                : strcmp(name, "dh.public.y") == 0 ? OSSL_PKEY_PARAM_PUB_KEY : NULL;
	BIGNUM *bn = NULL;
	int len = -1;
	if (strcmp(name, "dh.qsize") == 0) {
		bn = BN_new();
		if (bn && BN_set_word(bn, priv_len(pkey)))
			len = ccl_bn_out(bn, out);
	} else if (param && EVP_PKEY_get_bn_param(pkey, param, &bn)) {
		len = ccl_bn_out(bn, out);
	}
	BN_free(bn);
	return len;
}

int ccl_dh_keygen_init(EVP_PKEY_CTX *ctx, EVP_PKEY *params)
{
	OSSL_PARAM set[2];
	int l = priv_len(params);
	if (l <= 0)
		return 1;
	set[0] = OSSL_PARAM_construct_int(OSSL_PKEY_PARAM_DH_PRIV_LEN, &l);
	set[1] = OSSL_PARAM_construct_end();
	return EVP_PKEY_CTX_set_params(ctx, set) > 0;
}

/*
 * Generated parameters: "DH-<bits>-<l>" (l 0: none), as AlgorithmParameterGeneratorDH sends them.
 * They are PKCS#3 ones, a safe prime and generator 2, as OpenSSL generates them for DH keys.
 */
ccl_kp_param *ccl_dh_kp_param(const char *identifier)
{
	EVP_PKEY_CTX *ctx;
	EVP_PKEY *params = NULL, *generated;
	BIGNUM *p = NULL, *g = NULL;
	OSSL_PARAM set[2];
	int bits = 0, l = 0, end = 0;
	if (sscanf(identifier, "DH-%d-%d%n", &bits, &l, &end) != 2 || end == 0 || identifier[end] != 0)
		return NULL;
	set[0] = OSSL_PARAM_construct_utf8_string(OSSL_PKEY_PARAM_FFC_TYPE, "generator", 0);
	set[1] = OSSL_PARAM_construct_end();
	ctx = EVP_PKEY_CTX_new_from_name(NULL, "DH", NULL);
	if (!ctx || EVP_PKEY_paramgen_init(ctx) <= 0 || EVP_PKEY_CTX_set_dh_paramgen_prime_len(ctx, bits) <= 0
	                || EVP_PKEY_CTX_set_params(ctx, set) <= 0 || EVP_PKEY_paramgen(ctx, &params) <= 0)
		params = NULL;
	EVP_PKEY_CTX_free(ctx);
	/* the generation keeps no private value length: the parameters are made anew with it */
	if (params && l > 0) {
		generated = params;
		params = EVP_PKEY_get_bn_param(generated, OSSL_PKEY_PARAM_FFC_P, &p) && EVP_PKEY_get_bn_param(generated, OSSL_PKEY_PARAM_FFC_G, &g)
		                ? dh_from(p, g, l, NULL) : NULL;
		EVP_PKEY_free(generated);
		BN_free(p);
		BN_free(g);
	}
	return params ? ccl_kp_param_new(0, params) : NULL;
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLAlgParamKeyPair, jniNewByDHParameters)(JNIEnv *env, jclass cls, jbyteArray p, jbyteArray g, jint l)
{
	BIGNUM *bp = ccl_bn(env, p), *bg = ccl_bn(env, g);
	EVP_PKEY *params = dh_from(bp, bg, l, NULL);
	BN_free(bp);
	BN_free(bg);
	return params ? CCL_HANDLE(ccl_kp_param_new(0, params)) : 0;
}

/* the public value y on the p and g of the key-pair parameters */
JNIEXPORT jlong JNICALL JNI_NAME(CCLPublicKey, jniImportDHKey)(JNIEnv *env, jclass cls, jbyteArray keyEnc, jlong algParam)
{
	ccl_kp_param *kp = ccl_get(algParam, &ccl_kp_param_type);
	BIGNUM *p = NULL, *g = NULL, *y = ccl_bn(env, keyEnc);
	EVP_PKEY *pkey = NULL;
	if (kp && kp->params && EVP_PKEY_get_bn_param(kp->params, OSSL_PKEY_PARAM_FFC_P, &p)
	                && EVP_PKEY_get_bn_param(kp->params, OSSL_PKEY_PARAM_FFC_G, &g))
		pkey = dh_from(p, g, 0, y);
	BN_free(p);
	BN_free(g);
	BN_free(y);
	if (!pkey) {
		ccl_throw(env, "java/security/InvalidKeyException", "not a DH public key");
		return 0;
	}
	return CCL_HANDLE(ccl_key_new(pkey, 0));
}

/* ---- CCLAsn1: PKCS#3 DHParameter ::= SEQUENCE { prime, base, privateValueLength OPTIONAL } ---- */

/* the Java side declares nothing: a failure throws IllegalStateException */
JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLAsn1, jniDHParametersEncode)(JNIEnv *env, jclass cls, jbyteArray p, jbyteArray g, jint l)
{
	BIGNUM *bp = ccl_bn(env, p), *bg = ccl_bn(env, g);
	EVP_PKEY *params = dh_from(bp, bg, l, NULL);
	unsigned char *der = NULL;
	int len = params ? i2d_KeyParams(params, &der) : -1;
	jbyteArray result = NULL;
	if (len > 0)
		result = ccl_jbytes(env, der, len);
	else
		ccl_throw(env, "java/lang/IllegalStateException", "cannot encode the DH parameters");
	OPENSSL_free(der);
	EVP_PKEY_free(params);
	BN_free(bp);
	BN_free(bg);
	return result;
}

/* new BigInteger(1, magnitude of bn) */
static jobject big_integer(JNIEnv *env, const BIGNUM *bn)
{
	jclass cls = (*env)->FindClass(env, "java/math/BigInteger");
	jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "(I[B)V") : NULL;
	unsigned char *mag = NULL;
	int len = ccl_bn_out(bn, &mag);
	jbyteArray arr = len >= 0 ? ccl_jbytes(env, mag, len) : NULL;
	free(mag);
	return init && arr ? (*env)->NewObject(env, cls, init, 1, arr) : NULL;
}

/* a DHParameterSpec; input that is no DHParameter throws IOException, as DecodeDHParameters declares */
JNIEXPORT jobject JNICALL JNI_NAME(CCLAsn1, jniDHParametersDecode)(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	int len;
	unsigned char *der = ccl_bytes(env, bytes, &len);
	const unsigned char *data = der;
	size_t left = len;
	EVP_PKEY *params = NULL;
	OSSL_DECODER_CTX *dctx = OSSL_DECODER_CTX_new_for_pkey(&params, "DER", "type-specific", "DH", EVP_PKEY_KEY_PARAMETERS, NULL, NULL);
	BIGNUM *p = NULL, *g = NULL;
	jclass spec = (*env)->FindClass(env, "javax/crypto/spec/DHParameterSpec");
	jmethodID init = spec ? (*env)->GetMethodID(env, spec, "<init>", "(Ljava/math/BigInteger;Ljava/math/BigInteger;I)V") : NULL;
	jobject result = NULL;
	if (dctx && OSSL_DECODER_from_data(dctx, &data, &left) && EVP_PKEY_get_bn_param(params, OSSL_PKEY_PARAM_FFC_P, &p)
	                && EVP_PKEY_get_bn_param(params, OSSL_PKEY_PARAM_FFC_G, &g) && init)
		result = (*env)->NewObject(env, spec, init, big_integer(env, p), big_integer(env, g), priv_len(params));
	else
		ccl_throw(env, "java/io/IOException", "not a DER PKCS#3 DHParameter");
	OSSL_DECODER_CTX_free(dctx);
	EVP_PKEY_free(params);
	BN_free(p);
	BN_free(g);
	free(der);
	return result;
}
