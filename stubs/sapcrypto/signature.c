/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): signatures (CCLAlgParamSignature,
 * CCLSignatureCtx, CCLVerificationCtx) with OpenSSL's EVP_PKEY_sign and EVP_PKEY_verify on the
 * EVP_PKEY of the key object, for RSA (PKCS#1 v1.5 and PSS) and ECDSA alike.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rsa.h>
#include "sapcrypto.h"

/* CCLAlgParamSignature, and CCLSignatureCtx and CCLVerificationCtx on a copy of it */
static const ccl_type sig_param_type = { "CCLAlgParamSignature", NULL, NULL, NULL };
static const ccl_type signature_ctx_type = { "CCLSignatureCtx", ccl_pk_ctx_release, NULL, NULL };
static const ccl_type verification_ctx_type = { "CCLVerificationCtx", ccl_pk_ctx_release, NULL, NULL };

/* a hash name of the identifiers, "NONE" giving NULL in *md; 0 if unknown */
static int sig_md(const char *name, const EVP_MD **md)
{
	*md = strcmp(name, "NONE") == 0 ? NULL : ccl_md(name);
	return strcmp(name, "NONE") == 0 || *md;
}

/*
 * "RSA;<hash>", "ECDSA;<hash>" with <hash> NONE, SHA1 ... SHA512, and
 * "RSA;<hash>;PKCS_EMSA_PSS,MGF1,<mgf1 hash>,<salt length>,<trailer field>". OpenSSL knows only
 * trailer field 1 (0xBC), so another one gives 0, as does PSS without a hash.
 */
JNIEXPORT jlong JNICALL JNI_NAME(CCLAlgParamSignature, jniNew)(JNIEnv *env, jclass cls, jstring identifier)
{
	char *id = ccl_str(env, identifier), *hash, *pss, *mgf1, *salt, *trailer, *end;
	ccl_pk_param p = { { &sig_param_type }, 0, 0, NULL, NULL, 0 };
	ccl_pk_param *result = NULL;
	int ok;
	hash = id ? strchr(id, ';') : NULL;
	if (!hash)
		goto done;
	*hash++ = 0;
	pss = strchr(hash, ';');
	if (pss)
		*pss++ = 0;
	p.key_type = strcmp(id, "RSA") == 0 ? EVP_PKEY_RSA : strcmp(id, "ECDSA") == 0 ? EVP_PKEY_EC : 0;
	ok = p.key_type && sig_md(hash, &p.md);
	p.padding = p.key_type == EVP_PKEY_RSA ? RSA_PKCS1_PADDING : 0;
	if (ok && pss) {
		mgf1 = strncmp(pss, "PKCS_EMSA_PSS,MGF1,", 19) == 0 ? pss + 19 : NULL;
		salt = mgf1 ? strchr(mgf1, ',') : NULL;
		trailer = salt ? strchr(salt + 1, ',') : NULL;
		if (!trailer)
			goto done;
		*salt++ = 0;
		*trailer++ = 0;
		p.padding = RSA_PKCS1_PSS_PADDING;
		p.mgf1 = ccl_md(mgf1);
		p.salt = (int)strtol(salt, &end, 10);
		ok = p.key_type == EVP_PKEY_RSA && p.md && p.mgf1 && *end == 0 && p.salt >= 0 && strcmp(trailer, "1") == 0;
	}
	if (ok && (result = ccl_new(sizeof(*result), &sig_param_type)))
		*result = p;
done:
	free(id);
	return CCL_HANDLE(result);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLSignatureCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return ccl_pk_ctx_new(param, &sig_param_type, &signature_ctx_type);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLVerificationCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return ccl_pk_ctx_new(param, &sig_param_type, &verification_ctx_type);
}

JNIEXPORT void JNICALL JNI_NAME(CCLSignatureCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	ccl_pk_ctx_init(env, handle, &signature_ctx_type, key, &ccl_private_key_type, EVP_PKEY_sign_init);
}

JNIEXPORT void JNICALL JNI_NAME(CCLVerificationCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	ccl_pk_ctx_init(env, handle, &verification_ctx_type, key, &ccl_public_key_type, EVP_PKEY_verify_init);
}

/*
 * Hashes the message when the parameters name a hash (the Java side hands only the NONE forms
 * raw data), so tbs is what EVP_PKEY_sign/verify take; the length or -1.
 */
static int to_be_signed(ccl_pk_param *p, const unsigned char *data, int len, unsigned char *tbs)
{
	unsigned int mdlen;
	if (!p->md) {
		memcpy(tbs, data, len);
		return len;
	}
	return EVP_Digest(data, len, tbs, &mdlen, p->md, NULL) ? (int)mdlen : -1;
}

/* signs tbs into signature[off..]; throws SignatureException */
static jint sign_tbs(JNIEnv *env, ccl_pk_ctx *s, const unsigned char *tbs, int tbslen, jbyteArray signature, jint off)
{
	size_t siglen = 0;
	unsigned char *sig = NULL;
	int ok = tbslen >= 0 && EVP_PKEY_sign(s->pctx, NULL, &siglen, tbs, tbslen) > 0 && (sig = malloc(siglen))
	                && EVP_PKEY_sign(s->pctx, sig, &siglen, tbs, tbslen) > 0;
	jint result = -1;
	if (ok)
		result = ccl_put(env, signature, off, sig, (int)siglen, "java/security/SignatureException");
	else
		ccl_throw(env, "java/security/SignatureException", "signing failed");
	free(sig);
	return result;
}

/*
 * Whether signature[off..off+len) is a signature of tbs. Any failure of the check, a signature
 * that does not parse included, gives false rather than an exception.
 */
static jboolean verify_tbs(JNIEnv *env, ccl_pk_ctx *s, const unsigned char *tbs, int tbslen, jbyteArray signature, jint off, jint len)
{
	unsigned char *sig = ccl_region(env, signature, off, len);
	int ok = sig && tbslen >= 0 && EVP_PKEY_verify(s->pctx, sig, len, tbs, tbslen) == 1;
	free(sig);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI_NAME(CCLSignatureCtx, jniSign)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint offset,
                jint amount, jbyteArray signature, jint signatureOffset)
{
	ccl_pk_ctx *s = ccl_pk_ctx_of(env, handle, &signature_ctx_type);
	unsigned char *msg = s ? ccl_region(env, data, offset, amount) : NULL;
	unsigned char *tbs = msg ? malloc(amount + EVP_MAX_MD_SIZE) : NULL;
	jint result = -1;
	if (tbs)
		result = sign_tbs(env, s, tbs, to_be_signed(&s->param, msg, amount, tbs), signature, signatureOffset);
	free(msg);
	free(tbs);
	return result;
}

JNIEXPORT jboolean JNICALL JNI_NAME(CCLVerificationCtx, jniVerify)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint offset,
                jint amount, jbyteArray signature, jint signatureOffset, jint signatureAmount)
{
	ccl_pk_ctx *s = ccl_pk_ctx_of(env, handle, &verification_ctx_type);
	unsigned char *msg = s ? ccl_region(env, data, offset, amount) : NULL;
	unsigned char *tbs = msg ? malloc(amount + EVP_MAX_MD_SIZE) : NULL;
	jboolean result = JNI_FALSE;
	if (tbs)
		result = verify_tbs(env, s, tbs, to_be_signed(&s->param, msg, amount, tbs), signature, signatureOffset, signatureAmount);
	free(msg);
	free(tbs);
	return result;
}

/* finishes the hash context (which starts anew for the next message) into digest; the length or -1 */
static int hash_of(JNIEnv *env, jlong hash, unsigned char *digest)
{
	ccl_hash_ctx *h = ccl_hash_ctx_of(hash);
	if (!h) {
		ccl_bad_handle(env);
		return -1;
	}
	return ccl_hash_final(h, digest);
}

JNIEXPORT jint JNICALL JNI_NAME(CCLSignatureCtx, jniSignHash)(JNIEnv *env, jclass cls, jlong handle, jlong hash, jbyteArray signature,
                jint signatureOffset)
{
	ccl_pk_ctx *s = ccl_pk_ctx_of(env, handle, &signature_ctx_type);
	unsigned char digest[EVP_MAX_MD_SIZE];
	int len = s ? hash_of(env, hash, digest) : -1;
	return (*env)->ExceptionCheck(env) ? -1 : sign_tbs(env, s, digest, len, signature, signatureOffset);
}

JNIEXPORT jboolean JNICALL JNI_NAME(CCLVerificationCtx, jniVerifyHash)(JNIEnv *env, jclass cls, jlong handle, jlong hash,
                jbyteArray signature, jint signatureOffset, jint signatureAmount)
{
	ccl_pk_ctx *s = ccl_pk_ctx_of(env, handle, &verification_ctx_type);
	unsigned char digest[EVP_MAX_MD_SIZE];
	int len = s ? hash_of(env, hash, digest) : -1;
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : verify_tbs(env, s, digest, len, signature, signatureOffset, signatureAmount);
}
