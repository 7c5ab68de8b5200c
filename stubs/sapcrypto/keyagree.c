/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): key agreement (CCLKeyAgreementCtx)
 * on OpenSSL's EVP_PKEY_derive, for any key type that derives (EC, DH).
 */
#include <stdlib.h>
#include <openssl/crypto.h>
#include <openssl/dh.h>
#include "sapcrypto.h"

typedef struct agree_ctx {
	ccl_obj hdr;
	EVP_PKEY_CTX *ctx;
} agree_ctx;

static void release_agree_ctx(void *obj)
{
	EVP_PKEY_CTX_free(((agree_ctx *)obj)->ctx);
}

static const ccl_type agree_ctx_type = { "CCLKeyAgreementCtx", release_agree_ctx, NULL, NULL };

/* 0 if the key cannot derive */
JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyAgreementCtx, jniNewByOwnPrivateKey)(JNIEnv *env, jclass cls, jlong nativePrivate)
{
	ccl_key *key = ccl_get(nativePrivate, &ccl_private_key_type);
	EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new_from_pkey(NULL, key->pkey, NULL) : NULL;
	agree_ctx *a;
	/* a DH secret is padded to the length of the prime, as the JDK gives it */
	if (!ctx || EVP_PKEY_derive_init(ctx) <= 0
	                || (EVP_PKEY_get_base_id(key->pkey) == EVP_PKEY_DH && EVP_PKEY_CTX_set_dh_pad(ctx, 1) <= 0)) {
		EVP_PKEY_CTX_free(ctx);
		return 0;
	}
	a = ccl_new(sizeof(*a), &agree_ctx_type);
	a->ctx = ctx;
	return CCL_HANDLE(a);
}

/* a peer key of another type or domain throws IllegalStateException, the only exception declared */
JNIEXPORT void JNICALL JNI_NAME(CCLKeyAgreementCtx, jniSetPeerPublicKey)(JNIEnv *env, jclass cls, jlong nativeContext, jlong nativePublicKey)
{
	agree_ctx *a = ccl_get(nativeContext, &agree_ctx_type);
	ccl_key *peer = ccl_get(nativePublicKey, &ccl_public_key_type);
	if (!a || !peer) {
		ccl_bad_handle(env);
		return;
	}
	if (EVP_PKEY_derive_set_peer(a->ctx, peer->pkey) <= 0)
		ccl_throw(env, "java/lang/IllegalStateException", "peer public key does not fit the own private key");
}

JNIEXPORT jint JNICALL JNI_NAME(CCLKeyAgreementCtx, jniGetSharedSecret)(JNIEnv *env, jclass cls, jlong nativeContext, jbyteArray output, jint offset)
{
	agree_ctx *a = ccl_get(nativeContext, &agree_ctx_type);
	unsigned char *secret;
	size_t len = 0;
	int ret;
	if (!a) {
		ccl_bad_handle(env);
		return -1;
	}
	secret = EVP_PKEY_derive(a->ctx, NULL, &len) > 0 ? malloc(len) : NULL;
	if (!secret || EVP_PKEY_derive(a->ctx, secret, &len) <= 0) {
		free(secret);
		ccl_throw(env, "java/lang/IllegalStateException", "key agreement failed (no peer public key?)");
		return -1;
	}
	ret = ccl_put(env, output, offset, secret, (int)len, "javax/crypto/ShortBufferException");
	OPENSSL_clear_free(secret, len);
	return ret;
}
