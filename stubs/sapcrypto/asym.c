/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): RSA encryption
 * (CCLAlgParamEncryption, CCLEncryptionCtx, CCLDecryptionCtx) with OpenSSL's EVP_PKEY_encrypt and
 * EVP_PKEY_decrypt on the EVP_PKEY of the key object.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rsa.h>
#include <openssl/core_names.h>
#include "sapcrypto.h"

/* CCLAlgParamEncryption: an RSA padding and, for OAEP, its hash */
typedef struct enc_param {
	ccl_obj hdr;
	int padding;
	const EVP_MD *md;
} enc_param;

/* CCLEncryptionCtx and CCLDecryptionCtx: a copy of the parameters and, after init, the key's context */
typedef struct enc_ctx {
	ccl_obj hdr;
	enc_param param;
	EVP_PKEY_CTX *pctx;
} enc_ctx;

static void release_nothing(void *obj)
{
}

static void release_enc_ctx(void *obj)
{
	EVP_PKEY_CTX_free(((enc_ctx *)obj)->pctx);
}

static const ccl_type enc_param_type = { "CCLAlgParamEncryption", release_nothing, NULL, NULL };
static const ccl_type encryption_ctx_type = { "CCLEncryptionCtx", release_enc_ctx, NULL, NULL };
static const ccl_type decryption_ctx_type = { "CCLDecryptionCtx", release_enc_ctx, NULL, NULL };

/* "RSA;NOPADDING", "RSA;PKCS1" and "RSA;OAEP;<hash>" with <hash> SHA1 ... SHA512; else 0 */
JNIEXPORT jlong JNICALL JNI_NAME(CCLAlgParamEncryption, jniNew)(JNIEnv *env, jclass cls, jstring identifier)
{
	char *id = ccl_str(env, identifier);
	enc_param p = { { &enc_param_type }, 0, NULL }, *result = NULL;
	if (id && strcmp(id, "RSA;NOPADDING") == 0)
		p.padding = RSA_NO_PADDING;
	else if (id && strcmp(id, "RSA;PKCS1") == 0)
		p.padding = RSA_PKCS1_PADDING;
	else if (id && strncmp(id, "RSA;OAEP;", 9) == 0 && (p.md = ccl_md(id + 9)))
		p.padding = RSA_PKCS1_OAEP_PADDING;
	if (p.padding && (result = ccl_new(sizeof(*result), &enc_param_type)))
		*result = p;
	free(id);
	return CCL_HANDLE(result);
}

static jlong new_enc_ctx(jlong param, const ccl_type *type)
{
	enc_param *p = ccl_get(param, &enc_param_type);
	enc_ctx *e = p ? ccl_new(sizeof(*e), type) : NULL;
	if (e)
		e->param = *p;
	return CCL_HANDLE(e);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLEncryptionCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return new_enc_ctx(param, &encryption_ctx_type);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLDecryptionCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return new_enc_ctx(param, &decryption_ctx_type);
}

/*
 * Binds an RSA key of the kind the context needs and sets the padding; throws
 * InvalidKeyException. OAEP's MGF1 uses the OAEP hash itself (OpenSSL's default when only the
 * OAEP hash is set), so OAEPWithSHA-256AndMGF1Padding means MGF1 with SHA-256.
 */
static void enc_init(JNIEnv *env, jlong handle, jlong key_handle, const ccl_type *type, const ccl_type *key_type)
{
	enc_ctx *e = ccl_get(handle, type);
	ccl_key *key = ccl_get(key_handle, key_type);
	int ok;
#ifdef OSSL_ASYM_CIPHER_PARAM_IMPLICIT_REJECTION
	/* OpenSSL 3.2 and later answer a bad PKCS#1 padding with a random message unless told not to */
	OSSL_PARAM no_implicit[] = { OSSL_PARAM_uint(OSSL_ASYM_CIPHER_PARAM_IMPLICIT_REJECTION, &(unsigned int) { 0 }), OSSL_PARAM_END };
#endif
	if (!e) {
		ccl_bad_handle(env);
		return;
	}
	EVP_PKEY_CTX_free(e->pctx);
	e->pctx = NULL;
	if (!key || EVP_PKEY_get_base_id(key->pkey) != EVP_PKEY_RSA) {
		ccl_throw(env, "java/security/InvalidKeyException", type == &encryption_ctx_type ? "an RSA public key is required"
		                : "an RSA private key is required");
		return;
	}
	e->pctx = EVP_PKEY_CTX_new_from_pkey(NULL, key->pkey, NULL);
	ok = e->pctx && (type == &encryption_ctx_type ? EVP_PKEY_encrypt_init(e->pctx) : EVP_PKEY_decrypt_init(e->pctx)) > 0
	                && EVP_PKEY_CTX_set_rsa_padding(e->pctx, e->param.padding) > 0;
	if (ok && e->param.md)
		ok = EVP_PKEY_CTX_set_rsa_oaep_md(e->pctx, e->param.md) > 0 && EVP_PKEY_CTX_set_rsa_mgf1_md(e->pctx, e->param.md) > 0;
#ifdef OSSL_ASYM_CIPHER_PARAM_IMPLICIT_REJECTION
	if (ok && e->param.padding == RSA_PKCS1_PADDING)
		ok = EVP_PKEY_CTX_set_params(e->pctx, no_implicit) > 0;
#endif
	if (!ok) {
		EVP_PKEY_CTX_free(e->pctx);
		e->pctx = NULL;
		ccl_throw(env, "java/security/InvalidKeyException", "key does not fit the encryption parameters");
	}
}

JNIEXPORT void JNICALL JNI_NAME(CCLEncryptionCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	enc_init(env, handle, key, &encryption_ctx_type, &ccl_public_key_type);
}

JNIEXPORT void JNICALL JNI_NAME(CCLDecryptionCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	enc_init(env, handle, key, &decryption_ctx_type, &ccl_private_key_type);
}

/*
 * En- or decrypts input[offset..offset+length) into output[outOffset..]; the length written.
 * A failure of the operation throws BadPaddingException, an output array with too little room
 * IllegalStateException. Without padding, input shorter than the key is taken as a number, with
 * leading zeros, as the JDK does.
 */
static jint enc_run(JNIEnv *env, jlong handle, const ccl_type *type, jbyteArray input, jint offset, jint length, jbyteArray output,
                jint outOffset)
{
	enc_ctx *e = ccl_get(handle, type);
	unsigned char *in = NULL, *out = NULL, *from;
	size_t size, outlen, inlen = length;
	int ok;
	jint result = -1;
	if (!e) {
		ccl_bad_handle(env);
		return -1;
	}
	if (!e->pctx) {
		ccl_throw(env, "java/lang/IllegalStateException", "not initialized");
		return -1;
	}
	size = EVP_PKEY_get_size(EVP_PKEY_CTX_get0_pkey(e->pctx));
	in = ccl_region(env, input, offset, length);
	if (!in)
		return -1;
	from = in;
	if (e->param.padding == RSA_NO_PADDING && type == &encryption_ctx_type && inlen < size && (from = calloc(1, size))) {
		memcpy(from + size - inlen, in, inlen);
		inlen = size;
	}
	outlen = size;
	out = malloc(size);
	ok = from && out
	                && (type == &encryption_ctx_type ? EVP_PKEY_encrypt(e->pctx, out, &outlen, from, inlen)
	                                                 : EVP_PKEY_decrypt(e->pctx, out, &outlen, from, inlen)) > 0;
	if (ok)
		result = ccl_put(env, output, outOffset, out, (int)outlen, "java/lang/IllegalStateException");
	else
		ccl_throw(env, "javax/crypto/BadPaddingException", type == &encryption_ctx_type ? "encryption failed" : "decryption failed");
	if (from != in)
		OPENSSL_clear_free(from, size);
	OPENSSL_clear_free(in, length + 1);
	OPENSSL_clear_free(out, size);
	return result;
}

JNIEXPORT jint JNICALL JNI_NAME(CCLEncryptionCtx, jniEncrypt)(JNIEnv *env, jclass cls, jlong handle, jbyteArray input, jint offset,
                jint length, jbyteArray output, jint outOffset)
{
	return enc_run(env, handle, &encryption_ctx_type, input, offset, length, output, outOffset);
}

JNIEXPORT jint JNICALL JNI_NAME(CCLDecryptionCtx, jniDecrypt)(JNIEnv *env, jclass cls, jlong handle, jbyteArray input, jint offset,
                jint length, jbyteArray output, jint outOffset)
{
	return enc_run(env, handle, &decryption_ctx_type, input, offset, length, output, outOffset);
}
