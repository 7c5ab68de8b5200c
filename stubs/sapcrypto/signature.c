/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): signatures (CCLAlgParamSignature,
 * CCLSignatureCtx, CCLVerificationCtx) with OpenSSL's EVP_PKEY_sign and EVP_PKEY_verify on the
 * EVP_PKEY of the key object, for RSA (PKCS#1 v1.5 and PSS) and ECDSA alike.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rsa.h>
#include "sapcrypto.h"

/* CCLAlgParamSignature; md is NULL for the NONE forms, which sign the data as it is */
typedef struct sig_param {
	ccl_obj hdr;
	int key_type;
	const EVP_MD *md;
	int pss;
	const EVP_MD *mgf1;
	int salt;
} sig_param;

/* CCLSignatureCtx and CCLVerificationCtx: a copy of the parameters and, after init, the key's context */
typedef struct sig_ctx {
	ccl_obj hdr;
	sig_param param;
	EVP_PKEY_CTX *pctx;
} sig_ctx;

static void release_nothing(void *obj)
{
}

static void release_sig_ctx(void *obj)
{
	EVP_PKEY_CTX_free(((sig_ctx *)obj)->pctx);
}

static const ccl_type sig_param_type = { "CCLAlgParamSignature", release_nothing, NULL, NULL };
static const ccl_type signature_ctx_type = { "CCLSignatureCtx", release_sig_ctx, NULL, NULL };
static const ccl_type verification_ctx_type = { "CCLVerificationCtx", release_sig_ctx, NULL, NULL };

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
	sig_param p = { { &sig_param_type }, 0, NULL, 0, NULL, 0 };
	sig_param *result = NULL;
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
	if (ok && pss) {
		mgf1 = strncmp(pss, "PKCS_EMSA_PSS,MGF1,", 19) == 0 ? pss + 19 : NULL;
		salt = mgf1 ? strchr(mgf1, ',') : NULL;
		trailer = salt ? strchr(salt + 1, ',') : NULL;
		if (!trailer)
			goto done;
		*salt++ = 0;
		*trailer++ = 0;
		p.pss = 1;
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

static jlong new_sig_ctx(jlong param, const ccl_type *type)
{
	sig_param *p = ccl_get(param, &sig_param_type);
	sig_ctx *s = p ? ccl_new(sizeof(*s), type) : NULL;
	if (s)
		s->param = *p;
	return CCL_HANDLE(s);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLSignatureCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return new_sig_ctx(param, &signature_ctx_type);
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLVerificationCtx, jniNew)(JNIEnv *env, jclass cls, jlong param)
{
	return new_sig_ctx(param, &verification_ctx_type);
}

/* binds the key (of the right kind and algorithm) and sets the padding; throws InvalidKeyException */
static void sig_init(JNIEnv *env, jlong handle, jlong key_handle, const ccl_type *type, const ccl_type *key_type)
{
	sig_ctx *s = ccl_get(handle, type);
	ccl_key *key = ccl_get(key_handle, key_type);
	sig_param *p;
	int ok;
	if (!s) {
		ccl_bad_handle(env);
		return;
	}
	p = &s->param;
	EVP_PKEY_CTX_free(s->pctx);
	s->pctx = NULL;
	if (!key || EVP_PKEY_get_base_id(key->pkey) != p->key_type) {
		ccl_throw(env, "java/security/InvalidKeyException", "key does not fit the signature algorithm");
		return;
	}
	s->pctx = EVP_PKEY_CTX_new_from_pkey(NULL, key->pkey, NULL);
	ok = s->pctx && (type == &signature_ctx_type ? EVP_PKEY_sign_init(s->pctx) : EVP_PKEY_verify_init(s->pctx)) > 0;
	if (ok && p->key_type == EVP_PKEY_RSA)
		ok = EVP_PKEY_CTX_set_rsa_padding(s->pctx, p->pss ? RSA_PKCS1_PSS_PADDING : RSA_PKCS1_PADDING) > 0;
	if (ok && p->md)
		ok = EVP_PKEY_CTX_set_signature_md(s->pctx, p->md) > 0;
	if (ok && p->pss)
		ok = EVP_PKEY_CTX_set_rsa_mgf1_md(s->pctx, p->mgf1) > 0 && EVP_PKEY_CTX_set_rsa_pss_saltlen(s->pctx, p->salt) > 0;
	if (!ok) {
		EVP_PKEY_CTX_free(s->pctx);
		s->pctx = NULL;
		ccl_throw(env, "java/security/InvalidKeyException", "key does not fit the signature parameters");
	}
}

JNIEXPORT void JNICALL JNI_NAME(CCLSignatureCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	sig_init(env, handle, key, &signature_ctx_type, &ccl_private_key_type);
}

JNIEXPORT void JNICALL JNI_NAME(CCLVerificationCtx, jniInit)(JNIEnv *env, jclass cls, jlong handle, jlong key)
{
	sig_init(env, handle, key, &verification_ctx_type, &ccl_public_key_type);
}

/* the initialized context behind handle, else throws IllegalStateException */
static sig_ctx *sig_ctx_of(JNIEnv *env, jlong handle, const ccl_type *type)
{
	sig_ctx *s = ccl_get(handle, type);
	if (s && !s->pctx) {
		ccl_throw(env, "java/lang/IllegalStateException", "not initialized");
		return NULL;
	}
	return s ? s : ccl_bad_handle(env);
}

/*
 * Hashes the message when the parameters name a hash (the Java side hands only the NONE forms
 * raw data), so tbs is what EVP_PKEY_sign/verify take; the length or -1.
 */
static int to_be_signed(sig_param *p, const unsigned char *data, int len, unsigned char *tbs)
{
	unsigned int mdlen;
	if (!p->md) {
		memcpy(tbs, data, len);
		return len;
	}
	return EVP_Digest(data, len, tbs, &mdlen, p->md, NULL) ? (int)mdlen : -1;
}

/* signs tbs into signature[off..]; throws SignatureException */
static jint sign_tbs(JNIEnv *env, sig_ctx *s, const unsigned char *tbs, int tbslen, jbyteArray signature, jint off)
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
static jboolean verify_tbs(JNIEnv *env, sig_ctx *s, const unsigned char *tbs, int tbslen, jbyteArray signature, jint off, jint len)
{
	unsigned char *sig = ccl_region(env, signature, off, len);
	int ok = sig && tbslen >= 0 && EVP_PKEY_verify(s->pctx, sig, len, tbs, tbslen) == 1;
	free(sig);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI_NAME(CCLSignatureCtx, jniSign)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint offset,
                jint amount, jbyteArray signature, jint signatureOffset)
{
	sig_ctx *s = sig_ctx_of(env, handle, &signature_ctx_type);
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
	sig_ctx *s = sig_ctx_of(env, handle, &verification_ctx_type);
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
	sig_ctx *s = sig_ctx_of(env, handle, &signature_ctx_type);
	unsigned char digest[EVP_MAX_MD_SIZE];
	int len = s ? hash_of(env, hash, digest) : -1;
	return (*env)->ExceptionCheck(env) ? -1 : sign_tbs(env, s, digest, len, signature, signatureOffset);
}

JNIEXPORT jboolean JNICALL JNI_NAME(CCLVerificationCtx, jniVerifyHash)(JNIEnv *env, jclass cls, jlong handle, jlong hash,
                jbyteArray signature, jint signatureOffset, jint signatureAmount)
{
	sig_ctx *s = sig_ctx_of(env, handle, &verification_ctx_type);
	unsigned char digest[EVP_MAX_MD_SIZE];
	int len = s ? hash_of(env, hash, digest) : -1;
	return (*env)->ExceptionCheck(env) ? JNI_FALSE : verify_tbs(env, s, digest, len, signature, signatureOffset, signatureAmount);
}
