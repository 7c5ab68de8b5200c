/*
 * Stand-in for the native library "sapcrypto" that SAPJCE calls through JNI. The real library
 * cannot be had; this one implements the JNI functions of the Java native methods that the
 * provider's engines reach, doing the cryptographic work with OpenSSL 3's libcrypto.
 *
 * Every Java handle (a jlong) is a pointer to an object that starts with a ccl_obj header, which
 * names its type. The type carries the object's release function and its property readers, so
 * CCLObject's jniReleaseObject and jniGet*Property serve every kind of object.
 */
#ifndef SAPCRYPTO_H
#define SAPCRYPTO_H

#include <jni.h>
#include <openssl/evp.h>
#include <openssl/bn.h>

#define JNI_NAME(cls, fn) Java_com_sap_commoncryptolib_provider_##cls##_##fn

typedef struct ccl_type {
	const char *name;
	/* frees what the object holds; NULL when it holds nothing to free */
	void (*release)(void *obj);
	/* a malloc'd string, or NULL for an unknown property */
	char *(*string_prop)(void *obj, const char *name);
	/* a malloc'd byte array in *out and its length, or -1 for an unknown property */
	int (*binary_prop)(void *obj, const char *name, unsigned char **out);
} ccl_type;

typedef struct ccl_obj {
	const ccl_type *type;
} ccl_obj;

/* allocates a zeroed object of size bytes whose header names type */
void *ccl_new(size_t size, const ccl_type *type);
/* the object behind handle if it is of the type, else NULL */
void *ccl_get(jlong handle, const ccl_type *type);
#define CCL_HANDLE(p) ((jlong)(intptr_t)(p))

/* FIPS mode as set by CCL.initialize */
extern int ccl_fips;

/* throws a new exception of the named class, e.g. "java/security/InvalidKeyException" */
void ccl_throw(JNIEnv *env, const char *cls, const char *msg);
/* throws IllegalStateException for a missing or wrong handle; returns NULL */
void *ccl_bad_handle(JNIEnv *env);
/* a new Java byte array with len bytes of data */
jbyteArray ccl_jbytes(JNIEnv *env, const unsigned char *data, int len);
/* a malloc'd copy of the Java array (NULL gives an empty one); *len gets its length */
unsigned char *ccl_bytes(JNIEnv *env, jbyteArray arr, int *len);
/* a malloc'd copy of arr[off..off+len); NULL and ArrayIndexOutOfBoundsException when outside arr */
unsigned char *ccl_region(JNIEnv *env, jbyteArray arr, jint off, jint len);
/* the unsigned value of a Java two's-complement big-endian array */
BIGNUM *ccl_bn(JNIEnv *env, jbyteArray arr);
/* the unsigned big-endian magnitude of bn in *out (malloc'd), its length returned */
int ccl_bn_out(const BIGNUM *bn, unsigned char **out);
/* copies len bytes to arr[off..]; throws the named exception and returns -1 when they don't fit */
int ccl_put(JNIEnv *env, jbyteArray arr, jint off, const unsigned char *data, int len, const char *exc);
/* a malloc'd UTF-8 copy of a Java string, NULL for null */
char *ccl_str(JNIEnv *env, jstring s);
/* a malloc'd UTF-8 copy of a Java char array, NULL for null; *len gets its byte length */
char *ccl_chars(JNIEnv *env, jcharArray a, int *len);
/* an EVP_MD for "SHA1", "SHA-256", "sha256", "MD5" ...; NULL if unknown or not allowed */
const EVP_MD *ccl_md(const char *name);

/* CCLAlgParamHash */
typedef struct ccl_hash_param {
	ccl_obj hdr;
	const EVP_MD *md;
} ccl_hash_param;
extern const ccl_type ccl_hash_param_type;

/* CCLHashCtx and CCLHMacCtx: mac is set for an HMAC */
typedef struct ccl_hash_ctx {
	ccl_obj hdr;
	const EVP_MD *md;
	EVP_MD_CTX *ctx;
	EVP_MAC_CTX *mac;
	unsigned char *key;
	int keylen;
} ccl_hash_ctx;
ccl_hash_ctx *ccl_hash_ctx_of(jlong handle);
/* finishes the hash into out (EVP_MAX_MD_SIZE bytes) and starts it anew; the length or -1 */
int ccl_hash_final(ccl_hash_ctx *h, unsigned char *out);

/*
 * CCLSecretKey: the key bytes and the EVP cipher they were made for; NULL for a key that
 * CCLDecryptionCtx.jniDecryptKey made, whose cipher CCLCipherCtx.jniSetKey picks
 */
#define MAX_KEY 32
typedef struct ccl_secret_key {
	ccl_obj hdr;
	const EVP_CIPHER *cipher;
	unsigned char key[MAX_KEY];
	int keylen;
} ccl_secret_key;
extern const ccl_type ccl_secret_key_type;

/* CCLPrivateKey and CCLPublicKey: one EVP_PKEY each */
typedef struct ccl_key {
	ccl_obj hdr;
	EVP_PKEY *pkey;
} ccl_key;
extern const ccl_type ccl_private_key_type, ccl_public_key_type;
/* a new key object that owns pkey */
ccl_key *ccl_key_new(EVP_PKEY *pkey, int is_private);

/* CCLAlgParamKeyPair: RSA bits, or the EC or DH domain parameters */
typedef struct ccl_kp_param {
	ccl_obj hdr;
	int bits;
	EVP_PKEY *params;
} ccl_kp_param;
extern const ccl_type ccl_kp_param_type;
ccl_kp_param *ccl_kp_param_new(int bits, EVP_PKEY *params);

/*
 * The parameters of a signature (CCLAlgParamSignature) or an RSA encryption
 * (CCLAlgParamEncryption): the key algorithm (EVP_PKEY_RSA or EVP_PKEY_EC), the RSA padding (0 for
 * EC), the signature or OAEP hash (NULL to sign the data as it is), and MGF1's hash and the PSS
 * salt length where the padding takes them.
 */
typedef struct ccl_pk_param {
	ccl_obj hdr;
	int key_type;
	int padding;
	const EVP_MD *md;
	const EVP_MD *mgf1;
	int salt;
} ccl_pk_param;
/* a signature, verification, encryption or decryption context; pctx is set by ccl_pk_ctx_init */
typedef struct ccl_pk_ctx {
	ccl_obj hdr;
	ccl_pk_param param;
	EVP_PKEY_CTX *pctx;
} ccl_pk_ctx;
void ccl_pk_ctx_release(void *obj);
/* a new context of type on a copy of the parameters behind param (of param_type), or 0 */
jlong ccl_pk_ctx_new(jlong param, const ccl_type *param_type, const ccl_type *type);
/*
 * Binds the key behind key_handle, of key_type and the parameters' algorithm, to the context:
 * op_init (EVP_PKEY_sign_init, ...) and the parameters. Throws InvalidKeyException.
 */
void ccl_pk_ctx_init(JNIEnv *env, jlong handle, const ccl_type *type, jlong key_handle, const ccl_type *key_type,
                int (*op_init)(EVP_PKEY_CTX *));
/* the initialized context behind handle; else NULL and IllegalStateException */
ccl_pk_ctx *ccl_pk_ctx_of(JNIEnv *env, jlong handle, const ccl_type *type);

/* per-algorithm properties of keys and key-pair parameters (rsa.*, ec.*, dh.*) */
int ccl_rsa_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out);
int ccl_ec_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out);
char *ccl_ec_string_prop(EVP_PKEY *pkey, const char *name);
int ccl_dh_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out);
/* key-pair parameters for an identifier other than "RSA-<bits>"; NULL if unknown */
ccl_kp_param *ccl_ec_kp_param(const char *identifier);
ccl_kp_param *ccl_dh_kp_param(const char *identifier);
/* passes the private value length of DH parameters to a key generation; 1 on success */
int ccl_dh_keygen_init(EVP_PKEY_CTX *ctx, EVP_PKEY *params);

#endif
