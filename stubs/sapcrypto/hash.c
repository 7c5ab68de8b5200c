/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): hashes and HMACs
 * (CCLAlgParamHash, CCLHashCtx, CCLHMacCtx) on OpenSSL's EVP digests and EVP_MAC "HMAC".
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include "sapcrypto.h"

const ccl_type ccl_hash_param_type = { "CCLAlgParamHash", NULL, NULL, NULL };

static void release_hash_ctx(void *obj)
{
	ccl_hash_ctx *h = obj;
	EVP_MD_CTX_free(h->ctx);
	EVP_MAC_CTX_free(h->mac);
	OPENSSL_clear_free(h->key, h->keylen);
}

static const ccl_type hash_ctx_type = { "CCLHashCtx", release_hash_ctx, NULL, NULL };
static const ccl_type hmac_ctx_type = { "CCLHMacCtx", release_hash_ctx, NULL, NULL };

ccl_hash_ctx *ccl_hash_ctx_of(jlong handle)
{
	ccl_hash_ctx *h = ccl_get(handle, &hash_ctx_type);
	return h ? h : ccl_get(handle, &hmac_ctx_type);
}

static int hash_start(ccl_hash_ctx *h)
{
	OSSL_PARAM params[2];
	if (!h->mac)
		return EVP_DigestInit_ex(h->ctx, h->md, NULL);
	params[0] = OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *)EVP_MD_get0_name(h->md), 0);
	params[1] = OSSL_PARAM_construct_end();
	return EVP_MAC_init(h->mac, h->key, h->keylen, params);
}

int ccl_hash_final(ccl_hash_ctx *h, unsigned char *out)
{
	unsigned int len = 0;
	size_t maclen = 0;
	int ok = h->mac ? EVP_MAC_final(h->mac, out, &maclen, EVP_MAX_MD_SIZE) : EVP_DigestFinal_ex(h->ctx, out, &len);
	if (h->mac)
		len = (unsigned int)maclen;
	return ok && hash_start(h) ? (int)len : -1;
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLAlgParamHash, jniNew)(JNIEnv *env, jclass cls, jstring identifier)
{
	char *name = ccl_str(env, identifier);
	const EVP_MD *md = ccl_md(name);
	ccl_hash_param *p = md ? ccl_new(sizeof(*p), &ccl_hash_param_type) : NULL;
	free(name);
	if (!p)
		return 0;
	p->md = md;
	return CCL_HANDLE(p);
}

JNIEXPORT jint JNICALL JNI_NAME(CCLAlgParamHash, jniGetHashSize)(JNIEnv *env, jclass cls, jlong handle)
{
	ccl_hash_param *p = ccl_get(handle, &ccl_hash_param_type);
	if (!p) {
		ccl_bad_handle(env);
		return 0;
	}
	return EVP_MD_get_size(p->md);
}

static jlong new_hash_ctx(JNIEnv *env, jlong param, jbyteArray key, int hmac)
{
	ccl_hash_param *p = ccl_get(param, &ccl_hash_param_type);
	ccl_hash_ctx *h;
	EVP_MAC *mac;
	if (!p)
		return 0;
	h = ccl_new(sizeof(*h), hmac ? &hmac_ctx_type : &hash_ctx_type);
	h->md = p->md;
	if (hmac) {
		mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
		h->mac = EVP_MAC_CTX_new(mac);
		EVP_MAC_free(mac);
		h->key = ccl_bytes(env, key, &h->keylen);
	} else {
		h->ctx = EVP_MD_CTX_new();
	}
	if ((hmac ? !h->mac : !h->ctx) || !hash_start(h)) {
		release_hash_ctx(h);
		free(h);
		return 0;
	}
	return CCL_HANDLE(h);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLHashCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return new_hash_ctx(env, param, NULL, 0);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLHMacCtx, jniNew)(JNIEnv *env, jclass cls, jlong param, jbyteArray key)
{
	return new_hash_ctx(env, param, key, 1);
}

static int hash_more(ccl_hash_ctx *h, const unsigned char *data, size_t len)
{
	return h->mac ? EVP_MAC_update(h->mac, data, len) : EVP_DigestUpdate(h->ctx, data, len);
}

JNIEXPORT void JNICALL JNI_NAME(CCLHashCtx, jniMore)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint offset, jint length)
{
	ccl_hash_ctx *h = ccl_hash_ctx_of(handle);
	jbyte *bytes;
	int ok;
	if (!h) {
		ccl_bad_handle(env);
		return;
	}
	if (length <= 0)
		return;
	if (offset < 0 || (*env)->GetArrayLength(env, data) - offset < length) {
		ccl_throw(env, "java/lang/ArrayIndexOutOfBoundsException", "offset or length out of range");
		return;
	}
	bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	ok = hash_more(h, (unsigned char *)bytes + offset, length);
	(*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
	if (!ok)
		ccl_throw(env, "java/lang/IllegalStateException", "hash update failed");
}

JNIEXPORT void JNICALL JNI_NAME(CCLHashCtx, jniMoreNIO)(JNIEnv *env, jclass cls, jlong handle, jobject bb, jint inPos, jint inLimit)
{
	ccl_hash_ctx *h = ccl_hash_ctx_of(handle);
	unsigned char *address = (*env)->GetDirectBufferAddress(env, bb);
	if (!h || !address) {
		ccl_bad_handle(env);
		return;
	}
	if (inLimit > inPos && !hash_more(h, address + inPos, inLimit - inPos))
		ccl_throw(env, "java/lang/IllegalStateException", "hash update failed");
}

/* finishes the hash, returns its value and starts it anew with the same key */
JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLHashCtx, jniGetValue)(JNIEnv *env, jclass cls, jlong handle)
{
	ccl_hash_ctx *h = ccl_hash_ctx_of(handle);
	unsigned char out[EVP_MAX_MD_SIZE];
	int len;
	if (!h)
		return ccl_bad_handle(env);
	len = ccl_hash_final(h, out);
	if (len < 0) {
		ccl_throw(env, "java/lang/IllegalStateException", "hash final failed");
		return NULL;
	}
	return ccl_jbytes(env, out, len);
}

JNIEXPORT void JNICALL JNI_NAME(CCLHashCtx, jniReset)(JNIEnv *env, jclass cls, jlong handle)
{
	ccl_hash_ctx *h = ccl_hash_ctx_of(handle);
	if (!h)
		ccl_bad_handle(env);
	else if (!hash_start(h))
		ccl_throw(env, "java/lang/IllegalStateException", "hash reset failed");
}
