/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): symmetric ciphers
 * (CCLAlgParamCipher, CCLSecretKey, CCLCipherCtx) on OpenSSL's EVP ciphers: AES, DES and
 * DES-EDE3 in ECB and CBC, and AES in GCM.
 */
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdio.h>
#include <openssl/core_names.h>
#include "sapcrypto.h"

enum { MODE_ECB, MODE_CBC, MODE_GCM };

/* the Java side passes no GCM tag length: the tag is always 16 bytes */
#define TAG_LEN 16

/* CCLAlgParamCipher: alg is the OpenSSL name's start, e.g. "AES" or "DES-EDE3" */
typedef struct cipher_param {
	ccl_obj hdr;
	const char *alg;
	int mode;
	int padding;
	int block;
} cipher_param;

/*
 * CCLCipherCtx. The key and IV are kept so that end can start the same operation anew.
 * pending counts the bytes taken in but not yet given out (ECB, CBC); held keeps the last
 * TAG_LEN bytes of GCM input on decryption, as they may be the tag.
 */
typedef struct cipher_ctx {
	ccl_obj hdr;
	const char *alg;
	int mode, padding, block, enc;
	EVP_CIPHER_CTX *ctx;
	const EVP_CIPHER *cipher;
	unsigned char key[MAX_KEY];
	int keylen;
	unsigned char *iv;
	int ivlen;
	long pending;
	unsigned char held[TAG_LEN];
	int heldlen;
} cipher_ctx;

static void release_key(void *obj)
{
	OPENSSL_cleanse(((ccl_secret_key *)obj)->key, MAX_KEY);
}

static void release_ctx(void *obj)
{
	cipher_ctx *c = obj;
	EVP_CIPHER_CTX_free(c->ctx);
	OPENSSL_cleanse(c->key, MAX_KEY);
	free(c->iv);
}

static const ccl_type param_type = { "CCLAlgParamCipher", NULL, NULL, NULL };
const ccl_type ccl_secret_key_type = { "CCLSecretKey", release_key, NULL, NULL };
static const ccl_type ctx_type = { "CCLCipherCtx", release_ctx, NULL, NULL };

/* identifier: "<AES|DES|DESede>/<ECB|CBC|GCM>/<NoPadding|PKCS5Padding>", GCM for AES only */
JNIEXPORT jlong JNICALL JNI_NAME(CCLAlgParamCipher, jniNew)(JNIEnv *env, jclass cls, jstring identifier)
{
	static const char *modes[] = { "ECB", "CBC", "GCM" };
	char *id = ccl_str(env, identifier);
	char *alg = id ? strtok(id, "/") : NULL, *mode = alg ? strtok(NULL, "/") : NULL;
	char *padding = mode ? strtok(NULL, "/") : NULL;
	cipher_param *p = NULL;
	int m = 0;
	while (mode && m < 3 && strcasecmp(mode, modes[m]) != 0)
		m++;
	if (padding && m < 3 && (strcasecmp(padding, "NoPadding") == 0 || strcasecmp(padding, "PKCS5Padding") == 0)) {
		p = ccl_new(sizeof(*p), &param_type);
		p->mode = m;
		/* GCM pads nothing, so its padding is ignored */
		p->padding = m != MODE_GCM && strcasecmp(padding, "PKCS5Padding") == 0;
		p->block = 8;
		if (strcasecmp(alg, "AES") == 0) {
			p->alg = "AES";
			p->block = 16;
		} else if (m != MODE_GCM && strcasecmp(alg, "DES") == 0) {
			p->alg = "DES";
		} else if (m != MODE_GCM && strcasecmp(alg, "DESede") == 0) {
			p->alg = "DES-EDE3";
		} else {
			free(p);
			p = NULL;
		}
	}
	free(id);
	return CCL_HANDLE(p);
}

/*
 * The cipher of alg in mode for a key of len bytes, or NULL: the key length picks the AES variant;
 * DES takes 8 bytes, DESede 24 (three keys)
 */
static const EVP_CIPHER *pick_cipher(const char *alg, int mode, int len)
{
	static const char *modes[] = { "ECB", "CBC", "GCM" };
	const EVP_CIPHER *cipher;
	char name[32];
	if (strcmp(alg, "AES") == 0)
		snprintf(name, sizeof(name), "AES-%d-%s", len * 8, modes[mode]);
	else
		snprintf(name, sizeof(name), "%s-%s", alg, modes[mode]);
	cipher = EVP_get_cipherbyname(name);
	return cipher && EVP_CIPHER_get_key_length(cipher) == len ? cipher : NULL;
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLSecretKey, jniNew)(JNIEnv *env, jclass cls, jlong param, jbyteArray key)
{
	cipher_param *p = ccl_get(param, &param_type);
	const EVP_CIPHER *cipher = NULL;
	ccl_secret_key *k = NULL;
	unsigned char *bytes;
	int len;
	if (!p)
		return CCL_HANDLE(ccl_bad_handle(env));
	bytes = ccl_bytes(env, key, &len);
	if (bytes && len <= MAX_KEY)
		cipher = pick_cipher(p->alg, p->mode, len);
	if (cipher) {
		k = ccl_new(sizeof(*k), &ccl_secret_key_type);
		k->cipher = cipher;
		memcpy(k->key, bytes, len);
		k->keylen = len;
	} else {
		ccl_throw(env, "java/security/InvalidKeyException", "wrong key length");
	}
	if (bytes)
		OPENSSL_clear_free(bytes, len);
	return CCL_HANDLE(k);
}

/* sets the cipher up with the kept key and IV, as it was before any input */
static int restart(cipher_ctx *c)
{
	OSSL_PARAM params[2] = { OSSL_PARAM_END, OSSL_PARAM_END };
	size_t ivlen = c->ivlen;
	c->pending = 0;
	c->heldlen = 0;
	if (c->mode == MODE_GCM && c->iv)
		params[0] = OSSL_PARAM_construct_size_t(OSSL_CIPHER_PARAM_AEAD_IVLEN, &ivlen);
	return EVP_CipherInit_ex2(c->ctx, c->cipher, NULL, NULL, c->enc, params)
		&& EVP_CipherInit_ex2(c->ctx, NULL, c->key, c->iv, c->enc, NULL)
		&& EVP_CIPHER_CTX_set_padding(c->ctx, c->padding);
}

/* the most output that inlen more bytes give, with or without the finishing call */
static int out_size(cipher_ctx *c, int inlen, int last)
{
	long total = c->pending + inlen;
	if (c->mode == MODE_GCM && c->enc)
		return inlen + (last ? TAG_LEN : 0);
	if (c->mode == MODE_GCM)
		return c->heldlen + inlen > TAG_LEN ? c->heldlen + inlen - TAG_LEN : 0;
	if (!last)
		return total - total % c->block;
	return c->enc && c->padding ? total - total % c->block + c->block : total;
}

/* en/decrypts len bytes of in into out (room for len + TAG_LEN + a block); the length or -1 */
static int more(cipher_ctx *c, const unsigned char *in, int len, unsigned char *out)
{
	unsigned char *all;
	int n = 0, total = c->heldlen + len, ok;
	if (c->mode != MODE_GCM || c->enc) {
		ok = EVP_CipherUpdate(c->ctx, out, &n, in, len);
		c->pending += len - n;
		return ok ? n : -1;
	}
	if (total <= TAG_LEN) {
		memcpy(c->held + c->heldlen, in, len);
		c->heldlen = total;
		return 0;
	}
	all = malloc(total);
	memcpy(all, c->held, c->heldlen);
	memcpy(all + c->heldlen, in, len);
	ok = EVP_CipherUpdate(c->ctx, out, &n, all, total - TAG_LEN);
	memcpy(c->held, all + total - TAG_LEN, TAG_LEN);
	c->heldlen = TAG_LEN;
	free(all);
	return ok ? n : -1;
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLCipherCtx, jniNew)(JNIEnv *env, jclass cls, jlong param, jboolean isEncryption)
{
	cipher_param *p = ccl_get(param, &param_type);
	cipher_ctx *c;
	if (!p)
		return 0;
	c = ccl_new(sizeof(*c), &ctx_type);
	c->alg = p->alg;
	c->mode = p->mode;
	c->padding = p->padding;
	c->block = p->block;
	c->enc = isEncryption ? 1 : 0;
	c->ctx = EVP_CIPHER_CTX_new();
	return CCL_HANDLE(c);
}

JNIEXPORT void JNICALL JNI_NAME(CCLCipherCtx, jniSetKey)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	cipher_ctx *c = ccl_get(handle, &ctx_type);
	ccl_secret_key *k = ccl_get(key, &ccl_secret_key_type);
	const EVP_CIPHER *cipher;
	if (!c || !k) {
		ccl_bad_handle(env);
		return;
	}
	/* a key without a cipher takes the one of this context's algorithm and mode for its length */
	cipher = k->cipher ? k->cipher : pick_cipher(c->alg, c->mode, k->keylen);
	if (!cipher) {
		ccl_throw(env, "java/security/InvalidKeyException", "wrong key length");
		return;
	}
	c->cipher = cipher;
	memcpy(c->key, k->key, k->keylen);
	c->keylen = k->keylen;
	if (!restart(c))
		ccl_throw(env, "java/security/InvalidKeyException", "key not usable");
}

/* CBC takes an IV of one block, GCM one of 1 to 128 bytes */
JNIEXPORT void JNICALL JNI_NAME(CCLCipherCtx, jniSetIV)(JNIEnv *env, jclass cls, jlong handle, jbyteArray iv, jint offset, jint length)
{
	cipher_ctx *c = ccl_get(handle, &ctx_type);
	if (!c || !c->cipher) {
		ccl_bad_handle(env);
		return;
	}
	if (offset < 0 || length <= 0 || (*env)->GetArrayLength(env, iv) - offset < length || c->mode == MODE_ECB
		|| (c->mode == MODE_CBC && length != EVP_CIPHER_get_iv_length(c->cipher))) {
		ccl_throw(env, "java/security/InvalidAlgorithmParameterException", "wrong IV length");
		return;
	}
	free(c->iv);
	c->iv = malloc(length);
	c->ivlen = length;
	(*env)->GetByteArrayRegion(env, iv, offset, length, (jbyte *)c->iv);
	if (!restart(c))
		ccl_throw(env, "java/security/InvalidAlgorithmParameterException", "IV not usable");
}

JNIEXPORT void JNICALL JNI_NAME(CCLCipherCtx, jniSetAAD)(JNIEnv *env, jclass cls, jlong handle, jbyteArray aad, jint offset, jint length)
{
	cipher_ctx *c = ccl_get(handle, &ctx_type);
	unsigned char *bytes;
	int n, ok;
	if (!c) {
		ccl_bad_handle(env);
		return;
	}
	if (c->mode != MODE_GCM || length < 0 || offset < 0 || (*env)->GetArrayLength(env, aad) - offset < length) {
		ccl_throw(env, "java/lang/IllegalStateException", "AAD not taken");
		return;
	}
	bytes = malloc(length + 1);
	(*env)->GetByteArrayRegion(env, aad, offset, length, (jbyte *)bytes);
	ok = EVP_CipherUpdate(c->ctx, NULL, &n, bytes, length);
	free(bytes);
	if (!ok)
		ccl_throw(env, "java/lang/IllegalStateException", "AAD not taken");
}

/* nothing is taken in when the output does not fit */
JNIEXPORT jint JNICALL JNI_NAME(CCLCipherCtx, jniMore)(JNIEnv *env, jclass cls, jlong handle, jbyteArray input, jint inOffset, jint inLength, jbyteArray output, jint outOffset)
{
	cipher_ctx *c = ccl_get(handle, &ctx_type);
	unsigned char *in, *out;
	int n;
	if (!c) {
		ccl_bad_handle(env);
		return 0;
	}
	if (inLength <= 0)
		return 0;
	in = ccl_region(env, input, inOffset, inLength);
	if (!in)
		return 0;
	if (!output || outOffset < 0 || (*env)->GetArrayLength(env, output) - outOffset < out_size(c, inLength, 0)) {
		free(in);
		ccl_throw(env, "java/lang/IllegalStateException", "output buffer too small");
		return 0;
	}
	out = malloc(inLength + TAG_LEN + EVP_MAX_BLOCK_LENGTH);
	n = more(c, in, inLength, out);
	if (n < 0)
		ccl_throw(env, "java/lang/IllegalStateException", "cipher update failed");
	else
		ccl_put(env, output, outOffset, out, n, "java/lang/IllegalStateException");
	free(in);
	free(out);
	return n < 0 ? 0 : n;
}

JNIEXPORT jint JNICALL JNI_NAME(CCLCipherCtx, jniMoreNIO)(JNIEnv *env, jclass cls, jlong handle, jobject inBuf, jint inPos, jint inLimit, jobject outBuf, jint outPos, jint outLimit)
{
	cipher_ctx *c = ccl_get(handle, &ctx_type);
	unsigned char *in = (*env)->GetDirectBufferAddress(env, inBuf);
	unsigned char *out = (*env)->GetDirectBufferAddress(env, outBuf), *tmp;
	int len = inLimit - inPos, n;
	if (!c || !in || !out) {
		ccl_bad_handle(env);
		return 0;
	}
	if (len <= 0)
		return 0;
	if (outLimit - outPos < out_size(c, len, 0)) {
		ccl_throw(env, "javax/crypto/ShortBufferException", "output buffer too small");
		return 0;
	}
	/* through a copy, as the buffers may overlap */
	tmp = malloc(len + TAG_LEN + EVP_MAX_BLOCK_LENGTH);
	n = more(c, in + inPos, len, tmp);
	if (n < 0)
		ccl_throw(env, "java/lang/IllegalStateException", "cipher update failed");
	else
		memcpy(out + outPos, tmp, n);
	free(tmp);
	return n < 0 ? 0 : n;
}

/*
 * Finishes, and starts the same operation anew (also after a padding or tag error). A GCM tag
 * follows the ciphertext on encryption and is checked on decryption.
 */
JNIEXPORT jint JNICALL JNI_NAME(CCLCipherCtx, jniEnd)(JNIEnv *env, jclass cls, jlong handle, jbyteArray output, jint outOffset)
{
	cipher_ctx *c = ccl_get(handle, &ctx_type);
	unsigned char out[EVP_MAX_BLOCK_LENGTH + TAG_LEN];
	const char *exc = NULL;
	int n = 0;
	if (!c) {
		ccl_bad_handle(env);
		return 0;
	}
	if (!output || outOffset < 0 || (*env)->GetArrayLength(env, output) - outOffset < out_size(c, 0, 1)) {
		ccl_throw(env, "javax/crypto/ShortBufferException", "output buffer too small");
		return 0;
	}
	if (c->mode == MODE_GCM && !c->enc) {
		if (c->heldlen < TAG_LEN || !EVP_CIPHER_CTX_ctrl(c->ctx, EVP_CTRL_AEAD_SET_TAG, TAG_LEN, c->held)
			|| !EVP_CipherFinal_ex(c->ctx, out, &n))
			exc = "javax/crypto/AEADBadTagException";
	} else if (!EVP_CipherFinal_ex(c->ctx, out, &n)) {
		exc = c->pending % c->block ? "javax/crypto/IllegalBlockSizeException" : "javax/crypto/BadPaddingException";
	} else if (c->mode == MODE_GCM) {
		EVP_CIPHER_CTX_ctrl(c->ctx, EVP_CTRL_AEAD_GET_TAG, TAG_LEN, out + n);
		n += TAG_LEN;
	}
	if (!restart(c) && !exc)
		exc = "java/lang/IllegalStateException";
	if (exc) {
		ccl_throw(env, exc, "cipher final failed");
		return 0;
	}
	return ccl_put(env, output, outOffset, out, n, "javax/crypto/ShortBufferException");
}

JNIEXPORT jint JNICALL JNI_NAME(CCLCipherCtx, jniGetOutputSize)(JNIEnv *env, jclass cls, jlong handle, jint inputLength, jboolean isFinisherCall)
{
	cipher_ctx *c = ccl_get(handle, &ctx_type);
	if (!c) {
		ccl_bad_handle(env);
		return 0;
	}
	return out_size(c, inputLength, isFinisherCall);
}
