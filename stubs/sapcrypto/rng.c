/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): random numbers (CCLRNGCtx), an
 * AES-256 CTR-DRBG of OpenSSL's EVP_RAND seeded from OpenSSL's primary generator.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>
#include <openssl/core_names.h>
#include "sapcrypto.h"

typedef struct rng_ctx {
	ccl_obj hdr;
	EVP_RAND_CTX *drbg;
} rng_ctx;

static void release_rng(void *obj)
{
	EVP_RAND_CTX_free(((rng_ctx *)obj)->drbg);
}

static const ccl_type rng_type = { "CCLRNGCtx", release_rng, NULL, NULL };

/* identifier: null or "DEFAULT", both the AES-256 CTR-DRBG */
JNIEXPORT jlong JNICALL JNI_NAME(CCLRNGCtx, jniNewByIdentifier)(JNIEnv *env, jclass cls, jstring identifier)
{
	char *name = ccl_str(env, identifier);
	int known = !name || strcmp(name, "DEFAULT") == 0;
	EVP_RAND *rand;
	OSSL_PARAM params[2];
	rng_ctx *r;
	free(name);
	if (!known)
		return 0;
	rand = EVP_RAND_fetch(NULL, "CTR-DRBG", NULL);
	r = ccl_new(sizeof(*r), &rng_type);
	r->drbg = EVP_RAND_CTX_new(rand, RAND_get0_primary(NULL));
	EVP_RAND_free(rand);
	params[0] = OSSL_PARAM_construct_utf8_string(OSSL_DRBG_PARAM_CIPHER, "AES-256-CTR", 0);
	params[1] = OSSL_PARAM_construct_end();
	if (!r->drbg || !EVP_RAND_instantiate(r->drbg, 256, 0, NULL, 0, params)) {
		release_rng(r);
		free(r);
		return 0;
	}
	return CCL_HANDLE(r);
}

JNIEXPORT void JNICALL JNI_NAME(CCLRNGCtx, jniGet)(JNIEnv *env, jobject self, jlong handle, jbyteArray result)
{
	rng_ctx *r = ccl_get(handle, &rng_type);
	unsigned char *buf;
	int len, done, n, ok = 1;
	if (!r) {
		ccl_bad_handle(env);
		return;
	}
	len = (*env)->GetArrayLength(env, result);
	buf = malloc(len + 1);
	/* a DRBG request is limited in size, so large requests go in parts */
	for (done = 0; ok && done < len; done += n) {
		n = len - done > 4096 ? 4096 : len - done;
		ok = EVP_RAND_generate(r->drbg, buf + done, n, 256, 0, NULL, 0);
	}
	if (ok)
		(*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *)buf);
	else
		ccl_throw(env, "java/lang/IllegalStateException", "random generation failed");
	OPENSSL_clear_free(buf, len + 1);
}

/* the seed is mixed in as additional input of a reseed; it supplements, never replaces, entropy */
JNIEXPORT void JNICALL JNI_NAME(CCLRNGCtx, jniSetSeed)(JNIEnv *env, jobject self, jlong handle, jbyteArray seed)
{
	rng_ctx *r = ccl_get(handle, &rng_type);
	unsigned char *buf;
	int len;
	if (!r) {
		ccl_bad_handle(env);
		return;
	}
	buf = ccl_bytes(env, seed, &len);
	if (!EVP_RAND_reseed(r->drbg, 0, NULL, 0, buf, len))
		ccl_throw(env, "java/lang/IllegalStateException", "reseed failed");
	free(buf);
}
