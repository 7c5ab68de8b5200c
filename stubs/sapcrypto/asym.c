/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): RSA encryption
 * (CCLAlgParamEncryption, CCLEncryptionCtx, CCLDecryptionCtx) with OpenSSL's EVP_PKEY_encrypt and
 * EVP_PKEY_decrypt on the EVP_PKEY of the key object.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rsa.h>
#include "sapcrypto.h"

/* CCLAlgParamEncryption, and CCLEncryptionCtx and CCLDecryptionCtx on a copy of it */
static const ccl_type enc_param_type = { "CCLAlgParamEncryption", NULL, NULL, NULL };
static const ccl_type encryption_ctx_type = { "CCLEncryptionCtx", ccl_pk_ctx_release, NULL, NULL };
static const ccl_type decryption_ctx_type = { "CCLDecryptionCtx", ccl_pk_ctx_release, NULL, NULL };

/*
 * "RSA;NOPADDING", "RSA;PKCS1" and "RSA;OAEP;<hash>" with <hash> SHA1 ... SHA512; else 0. OAEP's
 * MGF1 uses the OAEP hash itself, so OAEPWithSHA-256AndMGF1Padding means MGF1 with SHA-256.
 */
JNIEXPORT jlong JNICALL JNI_NAME(CCLAlgParamEncryption, jniNew)(JNIEnv *env, jclass cls, jstring identifier)
{
	char *id = ccl_str(env, identifier);
	ccl_pk_param p = { { &enc_param_type }, EVP_PKEY_RSA, 0, NULL, NULL, 0 }, *result = NULL;
	if (id && strcmp(id, "RSA;NOPADDING") == 0)
		p.padding = RSA_NO_PADDING;
	else if (id && strcmp(id, "RSA;PKCS1") == 0)
		p.padding = RSA_PKCS1_PADDING;
	else if (id && strncmp(id, "RSA;OAEP;", 9) == 0 && (p.md = p.mgf1 = ccl_md(id + 9)))
		p.padding = RSA_PKCS1_OAEP_PADDING;
	if (p.padding && (result = ccl_new(sizeof(*result), &enc_param_type)))
		*result = p;
	free(id);
	return CCL_HANDLE(result);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLEncryptionCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return ccl_pk_ctx_new(param, &enc_param_type, &encryption_ctx_type);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLDecryptionCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return ccl_pk_ctx_new(param, &enc_param_type, &decryption_ctx_type);
}

/* an RSA public key encrypts, an RSA private key decrypts; else InvalidKeyException */
JNIEXPORT void JNICALL JNI_NAME(CCLEncryptionCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	ccl_pk_ctx_init(env, handle, &encryption_ctx_type, key, &ccl_public_key_type, EVP_PKEY_encrypt_init);
}

JNIEXPORT void JNICALL JNI_NAME(CCLDecryptionCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	ccl_pk_ctx_init(env, handle, &decryption_ctx_type, key, &ccl_private_key_type, EVP_PKEY_decrypt_init);
}

/*
 * En- or decrypts inlen bytes of in: the output (malloc'd; free it with OPENSSL_clear_free and
 * *outlen), or NULL on failure. Without padding, input shorter than the key is taken as a number,
 * with leading zeros, as the JDK does.
 */
static unsigned char *run(ccl_pk_ctx *e, int enc, const unsigned char *in, size_t inlen, size_t *outlen)
{
	size_t size = EVP_PKEY_get_size(EVP_PKEY_CTX_get0_pkey(e->pctx));
	unsigned char *from = (unsigned char *)in, *out = malloc(size);
	int ok;
	if (e->param.padding == RSA_NO_PADDING && enc && inlen < size && (from = calloc(1, size))) {
		memcpy(from + size - inlen, in, inlen);
		inlen = size;
	}
	*outlen = size;
	ok = out && from
	                && (enc ? EVP_PKEY_encrypt(e->pctx, out, outlen, from, inlen) : EVP_PKEY_decrypt(e->pctx, out, outlen, from, inlen)) > 0;
	if (from != in)
		OPENSSL_clear_free(from, size);
	if (!ok) {
		OPENSSL_clear_free(out, size);
		return NULL;
	}
	/* a decryption may leave parts of the padded block behind the result */
	OPENSSL_cleanse(out + *outlen, size - *outlen);
	return out;
}

/*
 * En- or decrypts input[offset..offset+length) into output[outOffset..]; the length written.
 * A failure of the operation throws BadPaddingException, an output array with too little room
 * IllegalStateException.
 */
static jint enc_run(JNIEnv *env, jlong handle, const ccl_type *type, jbyteArray input, jint offset, jint length, jbyteArray output,
                jint outOffset)
{
	ccl_pk_ctx *e = ccl_pk_ctx_of(env, handle, type);
	unsigned char *in, *out;
	size_t outlen;
	jint result = -1;
	if (!e || !(in = ccl_region(env, input, offset, length)))
		return -1;
	if ((out = run(e, type == &encryption_ctx_type, in, length, &outlen)))
		result = ccl_put(env, output, outOffset, out, (int)outlen, "java/lang/IllegalStateException");
	else
		ccl_throw(env, "javax/crypto/BadPaddingException", type == &encryption_ctx_type ? "encryption failed" : "decryption failed");
	OPENSSL_clear_free(in, length + 1);
	OPENSSL_clear_free(out, outlen);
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

/* encrypts the bytes of a secret key into output[outOffset..]; a failure is InvalidKeyException */
JNIEXPORT jint JNICALL JNI_NAME(CCLEncryptionCtx, jniEncryptKey)(JNIEnv *env, jclass cls, jlong handle, jlong key, jbyteArray output,
                jint outOffset)
{
	ccl_pk_ctx *e = ccl_pk_ctx_of(env, handle, &encryption_ctx_type);
	ccl_secret_key *k = ccl_get(key, &ccl_secret_key_type);
	unsigned char *out;
	size_t outlen;
	jint result = -1;
	if (!e)
		return -1;
	if (!k) {
		ccl_bad_handle(env);
		return -1;
	}
	if ((out = run(e, 1, k->key, k->keylen, &outlen)))
		result = ccl_put(env, output, outOffset, out, (int)outlen, "java/lang/IllegalStateException");
	else
		ccl_throw(env, "java/security/InvalidKeyException", "key encryption failed");
	OPENSSL_clear_free(out, outlen);
	return result;
}

/*
 * A new secret key from the bytes that input[offset..offset+length) decrypts to, with no cipher
 * yet (see ccl_secret_key). Input that does not decrypt, or to more than MAX_KEY bytes, which no
 * cipher takes, is InvalidKeyException.
 */
JNIEXPORT jlong JNICALL JNI_NAME(CCLDecryptionCtx, jniDecryptKey)(JNIEnv *env, jclass cls, jlong handle, jbyteArray input, jint offset,
                jint length)
{
	ccl_pk_ctx *e = ccl_pk_ctx_of(env, handle, &decryption_ctx_type);
	unsigned char *in, *out;
	size_t outlen;
	ccl_secret_key *k = NULL;
	if (!e || !(in = ccl_region(env, input, offset, length)))
		return 0;
	out = run(e, 0, in, length, &outlen);
	if (out && outlen <= MAX_KEY && (k = ccl_new(sizeof(*k), &ccl_secret_key_type))) {
		memcpy(k->key, out, outlen);
		k->keylen = (int)outlen;
	} else {
		ccl_throw(env, "java/security/InvalidKeyException", "the wrapped key does not decrypt");
	}
	OPENSSL_clear_free(in, length + 1);
	OPENSSL_clear_free(out, outlen);
	return CCL_HANDLE(k);
}
