/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): asymmetric keys shared by all
 * algorithms (CCLPrivateKey, CCLPublicKey, CCLKeyPair, CCLAlgParamKeyPair) as OpenSSL EVP_PKEYs.
 * The properties special to RSA, EC and DH keys come from rsa.c, ec.c and dh.c.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/x509.h>
#include <openssl/rsa.h>
#include "sapcrypto.h"

static void release_key(void *obj)
{
	EVP_PKEY_free(((ccl_key *)obj)->pkey);
}

static int algorithm_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out)
{
	switch (EVP_PKEY_get_base_id(pkey)) {
	case EVP_PKEY_RSA:
		return ccl_rsa_binary_prop(pkey, name, out);
	case EVP_PKEY_EC:
		return ccl_ec_binary_prop(pkey, name, out);
	case EVP_PKEY_DH:
		return ccl_dh_binary_prop(pkey, name, out);
	}
	return -1;
}

static char *key_string_prop(void *obj, const char *name)
{
	EVP_PKEY *pkey = ((ccl_key *)obj)->pkey;
	if (strcmp(name, "alg") == 0) {
		switch (EVP_PKEY_get_base_id(pkey)) {
		case EVP_PKEY_RSA:
			return strdup("RSA");
		case EVP_PKEY_EC:
			return strdup("EC");
		case EVP_PKEY_DH:
			return strdup("DH");
		}
		return NULL;
	}
	return EVP_PKEY_get_base_id(pkey) == EVP_PKEY_EC ? ccl_ec_string_prop(pkey, name) : NULL;
}

/* encoded.keyinfo: the DER PKCS#8 PrivateKeyInfo or X.509 SubjectPublicKeyInfo */
static int encoded_keyinfo(EVP_PKEY *pkey, int is_private, unsigned char **out)
{
	PKCS8_PRIV_KEY_INFO *p8;
	unsigned char *der = NULL;
	int len;
	if (is_private) {
		p8 = EVP_PKEY2PKCS8(pkey);
		len = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, &der) : -1;
		PKCS8_PRIV_KEY_INFO_free(p8);
	} else {
		len = i2d_PUBKEY(pkey, &der);
	}
	if (len < 0)
		return -1;
	*out = malloc(len);
	memcpy(*out, der, len);
	OPENSSL_clear_free(der, len);
	return len;
}

static int private_binary_prop(void *obj, const char *name, unsigned char **out)
{
	EVP_PKEY *pkey = ((ccl_key *)obj)->pkey;
	if (strcmp(name, "encoded.keyinfo") == 0)
		return encoded_keyinfo(pkey, 1, out);
	return algorithm_binary_prop(pkey, name, out);
}

static int public_binary_prop(void *obj, const char *name, unsigned char **out)
{
	EVP_PKEY *pkey = ((ccl_key *)obj)->pkey;
	if (strcmp(name, "encoded.keyinfo") == 0)
		return encoded_keyinfo(pkey, 0, out);
	/* a public key answers no private property */
	if (strcmp(name, "rsa.privex") == 0 || strncmp(name, "rsa.prime", 9) == 0 || strncmp(name, "rsa.exp", 7) == 0
	                || strcmp(name, "rsa.coeff") == 0 || strcmp(name, "ec.s") == 0)
		return -1;
	return algorithm_binary_prop(pkey, name, out);
}

const ccl_type ccl_private_key_type = { "CCLPrivateKey", release_key, key_string_prop, private_binary_prop };
const ccl_type ccl_public_key_type = { "CCLPublicKey", release_key, key_string_prop, public_binary_prop };

ccl_key *ccl_key_new(EVP_PKEY *pkey, int is_private)
{
	ccl_key *k = ccl_new(sizeof(*k), is_private ? &ccl_private_key_type : &ccl_public_key_type);
	k->pkey = pkey;
	return k;
}

/* ---- CCLAlgParamKeyPair ---- */

static void release_kp_param(void *obj)
{
	EVP_PKEY_free(((ccl_kp_param *)obj)->params);
}

static int kp_param_binary_prop(void *obj, const char *name, unsigned char **out)
{
	ccl_kp_param *p = obj;
	return p->params ? algorithm_binary_prop(p->params, name, out) : -1;
}

static char *kp_param_string_prop(void *obj, const char *name)
{
	ccl_kp_param *p = obj;
	return p->params && EVP_PKEY_get_base_id(p->params) == EVP_PKEY_EC ? ccl_ec_string_prop(p->params, name) : NULL;
}

const ccl_type ccl_kp_param_type = { "CCLAlgParamKeyPair", release_kp_param, kp_param_string_prop, kp_param_binary_prop };

ccl_kp_param *ccl_kp_param_new(int bits, EVP_PKEY *params)
{
	ccl_kp_param *p = ccl_new(sizeof(*p), &ccl_kp_param_type);
	p->bits = bits;
	p->params = params;
	return p;
}

/* "RSA-<bits>": 512 to 8192 bits, a multiple of 8; "EC-<curve>" and the DH forms elsewhere */
JNIEXPORT jlong JNICALL JNI_NAME(CCLAlgParamKeyPair, jniNewByIdentifier)(JNIEnv *env, jclass cls, jstring identifier)
{
	char *id = ccl_str(env, identifier), *end;
	ccl_kp_param *p = NULL;
	long bits;
	if (!id)
		return 0;
	if (strncmp(id, "RSA-", 4) == 0) {
		bits = strtol(id + 4, &end, 10);
		if (*end == 0 && end != id + 4 && bits >= 512 && bits <= 8192 && bits % 8 == 0)
			p = ccl_kp_param_new((int)bits, NULL);
	} else if (strncmp(id, "EC-", 3) == 0) {
		p = ccl_ec_kp_param(id + 3);
	} else {
		p = ccl_dh_kp_param(id);
	}
	free(id);
	return CCL_HANDLE(p);
}

/* ---- CCLKeyPair: holds one EVP_PKEY; each getter hands out a new key object on it ---- */

typedef struct key_pair {
	ccl_obj hdr;
	EVP_PKEY *pkey;
} key_pair;

static void release_key_pair(void *obj)
{
	EVP_PKEY_free(((key_pair *)obj)->pkey);
}

static const ccl_type key_pair_type = { "CCLKeyPair", release_key_pair, NULL, NULL };

JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyPair, jniCreateKeyPair)(JNIEnv *env, jclass cls, jlong algorithm)
{
	ccl_kp_param *p = ccl_get(algorithm, &ccl_kp_param_type);
	EVP_PKEY_CTX *ctx;
	EVP_PKEY *pkey = NULL;
	key_pair *kp;
	if (!p)
		return CCL_HANDLE(ccl_bad_handle(env));
	ctx = p->params ? EVP_PKEY_CTX_new_from_pkey(NULL, p->params, NULL) : EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
	if (!ctx || EVP_PKEY_keygen_init(ctx) <= 0 || (!p->params && EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, p->bits) <= 0)
	                || (p->params && EVP_PKEY_get_base_id(p->params) == EVP_PKEY_DH && !ccl_dh_keygen_init(ctx, p->params))
	                || EVP_PKEY_keygen(ctx, &pkey) <= 0) {
		EVP_PKEY_CTX_free(ctx);
		ccl_throw(env, "java/lang/IllegalStateException", "key pair generation failed");
		return 0;
	}
	EVP_PKEY_CTX_free(ctx);
	kp = ccl_new(sizeof(*kp), &key_pair_type);
	kp->pkey = pkey;
	return CCL_HANDLE(kp);
}

static jlong key_of_pair(JNIEnv *env, jlong handle, int is_private)
{
	key_pair *kp = ccl_get(handle, &key_pair_type);
	if (!kp)
		return CCL_HANDLE(ccl_bad_handle(env));
	EVP_PKEY_up_ref(kp->pkey);
	return CCL_HANDLE(ccl_key_new(kp->pkey, is_private));
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyPair, jniGetPrivateKey)(JNIEnv *env, jclass cls, jlong handle)
{
	return key_of_pair(env, handle, 1);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyPair, jniGetPublicKey)(JNIEnv *env, jclass cls, jlong handle)
{
	return key_of_pair(env, handle, 0);
}

/* ---- keys from their encodings ---- */

/* PKCS#8 PrivateKeyInfo DER; 0 if it does not parse */
JNIEXPORT jlong JNICALL JNI_NAME(CCLPrivateKey, jniNew)(JNIEnv *env, jclass cls, jbyteArray data)
{
	int len;
	unsigned char *der = ccl_bytes(env, data, &len);
	const unsigned char *p = der;
	PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, len);
	EVP_PKEY *pkey = p8 ? EVP_PKCS82PKEY(p8) : NULL;
	PKCS8_PRIV_KEY_INFO_free(p8);
	OPENSSL_clear_free(der, len + 1);
	return pkey ? CCL_HANDLE(ccl_key_new(pkey, 1)) : 0;
}

/* X.509 SubjectPublicKeyInfo DER; 0 if it does not parse */
JNIEXPORT jlong JNICALL JNI_NAME(CCLPublicKey, jniNew)(JNIEnv *env, jclass cls, jbyteArray data)
{
	int len;
	unsigned char *der = ccl_bytes(env, data, &len);
	const unsigned char *p = der;
	EVP_PKEY *pkey = d2i_PUBKEY(NULL, &p, len);
	free(der);
	return pkey ? CCL_HANDLE(ccl_key_new(pkey, 0)) : 0;
}
