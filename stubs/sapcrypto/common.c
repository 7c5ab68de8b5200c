/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): the helpers shared by all parts,
 * CCLObject's natives and CCL's natives.
 */
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/crypto.h>
#include <openssl/opensslv.h>
#include <openssl/provider.h>
#include "sapcrypto.h"

/* the JCE major version this library serves */
#define CCL_JCE_MAJOR 8
#define CCL_LIBRARY_VERSION "8.6.4"

int ccl_fips = 0;

void *ccl_new(size_t size, const ccl_type *type)
{
	ccl_obj *obj = calloc(1, size);
	if (obj)
		obj->type = type;
	return obj;
}

void *ccl_get(jlong handle, const ccl_type *type)
{
	ccl_obj *obj = (ccl_obj *)(intptr_t)handle;
	return obj && obj->type == type ? obj : NULL;
}

void ccl_throw(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c;
	if ((*env)->ExceptionCheck(env))
		return;
	c = (*env)->FindClass(env, cls);
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

void *ccl_bad_handle(JNIEnv *env)
{
	ccl_throw(env, "java/lang/IllegalStateException", "invalid or released handle");
	return NULL;
}

jbyteArray ccl_jbytes(JNIEnv *env, const unsigned char *data, int len)
{
	jbyteArray arr = (*env)->NewByteArray(env, len);
	if (arr && len > 0)
		(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
	return arr;
}

unsigned char *ccl_bytes(JNIEnv *env, jbyteArray arr, int *len)
{
	int n = arr ? (*env)->GetArrayLength(env, arr) : 0;
	unsigned char *buf = malloc(n + 1);
	if (buf && n > 0)
		(*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)buf);
	*len = n;
	return buf;
}

unsigned char *ccl_region(JNIEnv *env, jbyteArray arr, jint off, jint len)
{
	unsigned char *buf;
	if (!arr || off < 0 || len < 0 || (*env)->GetArrayLength(env, arr) - off < len) {
		ccl_throw(env, "java/lang/ArrayIndexOutOfBoundsException", "offset or length out of range");
		return NULL;
	}
	buf = malloc(len + 1);
	if (buf)
		(*env)->GetByteArrayRegion(env, arr, off, len, (jbyte *)buf);
	return buf;
}

BIGNUM *ccl_bn(JNIEnv *env, jbyteArray arr)
{
	int len;
	unsigned char *buf = ccl_bytes(env, arr, &len);
	BIGNUM *bn = buf ? BN_bin2bn(buf, len, NULL) : NULL;
	free(buf);
	return bn;
}

int ccl_bn_out(const BIGNUM *bn, unsigned char **out)
{
	int len = BN_num_bytes(bn);
	*out = malloc(len + 1);
	if (!*out)
		return -1;
	return BN_bn2bin(bn, *out);
}

int ccl_put(JNIEnv *env, jbyteArray arr, jint off, const unsigned char *data, int len, const char *exc)
{
	if (!arr || off < 0 || (*env)->GetArrayLength(env, arr) - off < len) {
		ccl_throw(env, exc, "output buffer too small");
		return -1;
	}
	if (len > 0)
		(*env)->SetByteArrayRegion(env, arr, off, len, (const jbyte *)data);
	return len;
}

char *ccl_str(JNIEnv *env, jstring s)
{
	const char *utf;
	char *copy;
	if (!s)
		return NULL;
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	copy = utf ? strdup(utf) : NULL;
	if (utf)
		(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

char *ccl_chars(JNIEnv *env, jcharArray a, int *len)
{
	jstring s;
	char *copy;
	jchar *chars;
	int n;
	if (!a)
		return NULL;
	n = (*env)->GetArrayLength(env, a);
	chars = (*env)->GetCharArrayElements(env, a, NULL);
	s = (*env)->NewString(env, chars, n);
	(*env)->ReleaseCharArrayElements(env, a, chars, JNI_ABORT);
	copy = ccl_str(env, s);
	*len = copy ? (int)strlen(copy) : 0;
	return copy;
}

const EVP_MD *ccl_md(const char *name)
{
	static const char *names[][2] = {
		{ "MD5", "MD5" }, { "SHA1", "SHA1" }, { "SHA224", "SHA2-224" }, { "SHA256", "SHA2-256" },
		{ "SHA384", "SHA2-384" }, { "SHA512", "SHA2-512" },
	};
	char plain[16];
	size_t i, j = 0;
	if (!name)
		return NULL;
	for (i = 0; name[i] && j < sizeof(plain) - 1; i++)
		if (name[i] != '-')
			plain[j++] = name[i];
	plain[j] = 0;
	for (i = 0; i < sizeof(names) / sizeof(names[0]); i++) {
		if (strcasecmp(plain, names[i][0]) == 0) {
			/* in FIPS mode the library offers no MD5 */
			if (ccl_fips && i == 0)
				return NULL;
			return EVP_get_digestbyname(names[i][1]);
		}
	}
	return NULL;
}

/* ---- CCLObject ---- */

JNIEXPORT void JNICALL JNI_NAME(CCLObject, jniReleaseObject)(JNIEnv *env, jobject self, jlong handle)
{
	ccl_obj *obj = (ccl_obj *)(intptr_t)handle;
	if (!obj) {
		ccl_bad_handle(env);
		return;
	}
	if (obj->type->release)
		obj->type->release(obj);
	free(obj);
}

JNIEXPORT jstring JNICALL JNI_NAME(CCLObject, jniGetStringProperty)(JNIEnv *env, jclass cls, jlong handle, jstring property)
{
	ccl_obj *obj = (ccl_obj *)(intptr_t)handle;
	char *name, *value;
	jstring result;
	if (!obj)
		return ccl_bad_handle(env);
	if (!obj->type->string_prop)
		return NULL;
	name = ccl_str(env, property);
	value = name ? obj->type->string_prop(obj, name) : NULL;
	result = value ? (*env)->NewStringUTF(env, value) : NULL;
	free(name);
	free(value);
	return result;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLObject, jniGetBinaryProperty)(JNIEnv *env, jclass cls, jlong handle, jstring property)
{
	ccl_obj *obj = (ccl_obj *)(intptr_t)handle;
	unsigned char *value = NULL;
	char *name;
	int len = -1;
	jbyteArray result;
	if (!obj)
		return ccl_bad_handle(env);
	if (!obj->type->binary_prop)
		return NULL;
	name = ccl_str(env, property);
	if (name)
		len = obj->type->binary_prop(obj, name, &value);
	result = len >= 0 ? ccl_jbytes(env, value, len) : NULL;
	free(name);
	free(value);
	return result;
}

/* ---- CCL ---- */

/*
 * The stand-in has no configuration file, so FIPS mode CONFIG means off. FIPS mode ON is a flag
 * of this library: OpenSSL's FIPS provider is not used, but the library then offers no MD5.
 */
JNIEXPORT jboolean JNICALL JNI_NAME(CCL, jniInitialize)(JNIEnv *env, jclass cls, jstring jceVersion, jstring libPath, jstring fipsMode)
{
	char *version = ccl_str(env, jceVersion);
	char *mode = ccl_str(env, fipsMode);
	int ok = version && atoi(version) == CCL_JCE_MAJOR;
	ccl_fips = mode && strcmp(mode, "ON") == 0;
	/* single DES lives in OpenSSL's legacy provider */
	OSSL_PROVIDER_load(NULL, "legacy");
	OSSL_PROVIDER_load(NULL, "default");
	free(version);
	free(mode);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL JNI_NAME(CCL, jniGetProperty)(JNIEnv *env, jclass cls, jstring key)
{
	char *name = ccl_str(env, key);
	const char *value = NULL;
	if (!name)
		return NULL;
	if (strcmp(name, "PROPERTIES") == 0)
		value = "LIBRARY-VERSION,VERSION,FIPS";
	else if (strcmp(name, "LIBRARY-VERSION") == 0)
		value = CCL_LIBRARY_VERSION " (stand-in)";
	else if (strcmp(name, "VERSION") == 0)
		value = OpenSSL_version(OPENSSL_VERSION);
	else if (strcmp(name, "FIPS") == 0)
		value = ccl_fips ? "ON" : "OFF";
	free(name);
	return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jboolean JNICALL JNI_NAME(CCL, jniGetFipsMode)(JNIEnv *env, jclass cls)
{
	return ccl_fips ? JNI_TRUE : JNI_FALSE;
}
