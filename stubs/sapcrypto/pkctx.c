/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): the contexts that signature.c and
 * asym.c share, an OpenSSL EVP_PKEY_CTX on the EVP_PKEY of a key object set up by ccl_pk_param.
 */
#include <openssl/rsa.h>
#include <openssl/core_names.h>
#include "sapcrypto.h"

void ccl_pk_ctx_release(void *obj)
{
	EVP_PKEY_CTX_free(((ccl_pk_ctx *)obj)->pctx);
}

jlong ccl_pk_ctx_new(jlong param, const ccl_type *param_type, const ccl_type *type)
{
	ccl_pk_param *p = ccl_get(param, param_type);
	ccl_pk_ctx *c = p ? ccl_new(sizeof(*c), type) : NULL;
	if (c)
		c->param = *p;
	return CCL_HANDLE(c);
}

/* the settings of the parameters on the key's context */
static int set_params(EVP_PKEY_CTX *pctx, ccl_pk_param *p, int decrypt)
{
	int ok = !p->padding || EVP_PKEY_CTX_set_rsa_padding(pctx, p->padding) > 0;
#ifdef OSSL_ASYM_CIPHER_PARAM_IMPLICIT_REJECTION
	/* OpenSSL 3.2 and later answer a bad PKCS#1 padding with a random message unless told not to */
	OSSL_PARAM no_implicit[] = { OSSL_PARAM_uint(OSSL_ASYM_CIPHER_PARAM_IMPLICIT_REJECTION, &(unsigned int) { 0 }), OSSL_PARAM_END };
	if (ok && decrypt && p->padding == RSA_PKCS1_PADDING)
		ok = EVP_PKEY_CTX_set_params(pctx, no_implicit) > 0;
#endif
	if (ok && p->md)
		ok = (p->padding == RSA_PKCS1_OAEP_PADDING ? EVP_PKEY_CTX_set_rsa_oaep_md(pctx, p->md) : EVP_PKEY_CTX_set_signature_md(pctx, p->md)) > 0;
	if (ok && p->mgf1)
		ok = EVP_PKEY_CTX_set_rsa_mgf1_md(pctx, p->mgf1) > 0;
	if (ok && p->padding == RSA_PKCS1_PSS_PADDING)
		ok = EVP_PKEY_CTX_set_rsa_pss_saltlen(pctx, p->salt) > 0;
	return ok;
}

void ccl_pk_ctx_init(JNIEnv *env, jlong handle, const ccl_type *type, jlong key_handle, const ccl_type *key_type,
                int (*op_init)(EVP_PKEY_CTX *))
{
	ccl_pk_ctx *c = ccl_get(handle, type);
	ccl_key *key = ccl_get(key_handle, key_type);
	if (!c) {
		ccl_bad_handle(env);
		return;
	}
	EVP_PKEY_CTX_free(c->pctx);
	c->pctx = NULL;
	if (!key || EVP_PKEY_get_base_id(key->pkey) != c->param.key_type) {
		ccl_throw(env, "java/security/InvalidKeyException", "key does not fit the algorithm");
		return;
	}
	c->pctx = EVP_PKEY_CTX_new_from_pkey(NULL, key->pkey, NULL);
	if (!c->pctx || op_init(c->pctx) <= 0 || !set_params(c->pctx, &c->param, op_init == EVP_PKEY_decrypt_init)) {
		EVP_PKEY_CTX_free(c->pctx);
		c->pctx = NULL;
		ccl_throw(env, "java/security/InvalidKeyException", "key does not fit the parameters");
	}
}

ccl_pk_ctx *ccl_pk_ctx_of(JNIEnv *env, jlong handle, const ccl_type *type)
{
	ccl_pk_ctx *c = ccl_get(handle, type);
	if (c && !c->pctx) {
		ccl_throw(env, "java/lang/IllegalStateException", "not initialized");
		return NULL;
	}
	return c ? c : ccl_bad_handle(env);
}
