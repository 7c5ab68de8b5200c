/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): the DER of RSASSA-PSS-params
 * (RFC 4055) for CCLAsn1, with OpenSSL's RSA_PSS_PARAMS. Fields at their DEFAULT (SHA-1, MGF1
 * with SHA-1, salt length 20, trailer field 1) are left out; hash AlgorithmIdentifiers carry NULL
 * parameters, as the JDK writes them.
 */
#include <stdlib.h>
#include <string.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <openssl/objects.h>
#include "sapcrypto.h"

/* the hash names of the JDK's PSSParameterSpec and MGF1ParameterSpec */
static const struct {
	int nid;
	const char *name;
} pss_hashes[] = {
	{ NID_sha1, "SHA-1" }, { NID_sha224, "SHA-224" }, { NID_sha256, "SHA-256" }, { NID_sha384, "SHA-384" }, { NID_sha512, "SHA-512" },
};
#define PSS_HASHES (sizeof(pss_hashes) / sizeof(pss_hashes[0]))

/* a hash AlgorithmIdentifier with NULL parameters */
static X509_ALGOR *hash_algor(const EVP_MD *md)
{
	X509_ALGOR *alg = X509_ALGOR_new();
	if (alg)
		X509_ALGOR_set0(alg, OBJ_nid2obj(EVP_MD_get_type(md)), V_ASN1_NULL, NULL);
	return alg;
}

static ASN1_INTEGER *asn1_int(int value)
{
	ASN1_INTEGER *i = ASN1_INTEGER_new();
	if (i)
		ASN1_INTEGER_set(i, value);
	return i;
}

/* the encoding in buffer, its length returned; throws IOException */
JNIEXPORT jint JNICALL JNI_NAME(CCLAsn1, jniPSSParametersEncode)(JNIEnv *env, jclass cls, jstring hash, jstring mgf, jstring mgf1Hash,
                jint saltLength, jint trailerField, jbyteArray buffer)
{
	char *hash_name = ccl_str(env, hash), *mgf_name = ccl_str(env, mgf), *mgf1_name = ccl_str(env, mgf1Hash);
	const EVP_MD *md = ccl_md(hash_name), *mgf1 = ccl_md(mgf1_name);
	RSA_PSS_PARAMS *pss = RSA_PSS_PARAMS_new();
	X509_ALGOR *mgf1_alg = NULL;
	ASN1_STRING *mgf1_der = NULL;
	unsigned char *der = NULL;
	int len = -1, ok = pss && md && mgf1 && mgf_name && strcmp(mgf_name, "MGF1") == 0;
	if (ok && EVP_MD_get_type(md) != NID_sha1)
		ok = (pss->hashAlgorithm = hash_algor(md)) != NULL;
	if (ok && EVP_MD_get_type(mgf1) != NID_sha1) {
		ok = (mgf1_alg = hash_algor(mgf1)) && (mgf1_der = ASN1_item_pack(mgf1_alg, ASN1_ITEM_rptr(X509_ALGOR), NULL))
		                && (pss->maskGenAlgorithm = X509_ALGOR_new());
		if (ok) {
			X509_ALGOR_set0(pss->maskGenAlgorithm, OBJ_nid2obj(NID_mgf1), V_ASN1_SEQUENCE, mgf1_der);
			mgf1_der = NULL;
		}
	}
	if (ok && saltLength != 20)
		ok = (pss->saltLength = asn1_int(saltLength)) != NULL;
	if (ok && trailerField != 1)
		ok = (pss->trailerField = asn1_int(trailerField)) != NULL;
	if (ok)
		len = i2d_RSA_PSS_PARAMS(pss, &der);
	if (len < 0)
		ccl_throw(env, "java/io/IOException", "cannot encode these PSS parameters");
	else
		len = ccl_put(env, buffer, 0, der, len, "java/io/IOException");
	OPENSSL_free(der);
	ASN1_STRING_free(mgf1_der);
	X509_ALGOR_free(mgf1_alg);
	RSA_PSS_PARAMS_free(pss);
	free(hash_name);
	free(mgf_name);
	free(mgf1_name);
	return len;
}

/* the JDK's name of the hash of alg (absent: the default SHA-1), NULL if unknown */
static const char *hash_name_of(const X509_ALGOR *alg)
{
	const ASN1_OBJECT *obj;
	size_t i;
	if (!alg)
		return "SHA-1";
	X509_ALGOR_get0(&obj, NULL, NULL, alg);
	for (i = 0; i < PSS_HASHES; i++)
		if (OBJ_obj2nid(obj) == pss_hashes[i].nid)
			return pss_hashes[i].name;
	return NULL;
}

/* a long of an optional INTEGER, dflt when absent */
static long int_of(const ASN1_INTEGER *i, long dflt)
{
	return i ? ASN1_INTEGER_get(i) : dflt;
}

/* a new PSSParameterSpec with MGF1; throws IOException for what it cannot read */
JNIEXPORT jobject JNICALL JNI_NAME(CCLAsn1, jniPSSParametersDecode)(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	int len;
	unsigned char *der = ccl_bytes(env, bytes, &len);
	const unsigned char *p = der;
	RSA_PSS_PARAMS *pss = d2i_RSA_PSS_PARAMS(NULL, &p, len);
	const ASN1_OBJECT *mgf_obj = NULL;
	int mgf_type = V_ASN1_UNDEF;
	const void *mgf_param = NULL;
	X509_ALGOR *mgf1_alg = NULL;
	const char *md = NULL, *mgf1 = NULL;
	long salt = -1, trailer = -1;
	jclass mgf_cls, pss_cls;
	jobject mgf_spec, result = NULL;
	if (pss && p == der + len) {
		md = hash_name_of(pss->hashAlgorithm);
		mgf1 = "SHA-1";
		if (pss->maskGenAlgorithm) {
			X509_ALGOR_get0(&mgf_obj, &mgf_type, &mgf_param, pss->maskGenAlgorithm);
			mgf1_alg = OBJ_obj2nid(mgf_obj) == NID_mgf1 && mgf_type == V_ASN1_SEQUENCE
			                ? ASN1_TYPE_unpack_sequence(ASN1_ITEM_rptr(X509_ALGOR), pss->maskGenAlgorithm->parameter) : NULL;
			mgf1 = mgf1_alg ? hash_name_of(mgf1_alg) : NULL;
		}
		salt = int_of(pss->saltLength, 20);
		trailer = int_of(pss->trailerField, 1);
	}
	if (md && mgf1 && salt >= 0 && salt <= 0x7fffffff && trailer >= 0 && trailer <= 0x7fffffff) {
		mgf_cls = (*env)->FindClass(env, "java/security/spec/MGF1ParameterSpec");
		pss_cls = (*env)->FindClass(env, "java/security/spec/PSSParameterSpec");
		mgf_spec = mgf_cls ? (*env)->NewObject(env, mgf_cls, (*env)->GetMethodID(env, mgf_cls, "<init>", "(Ljava/lang/String;)V"),
		                (*env)->NewStringUTF(env, mgf1)) : NULL;
		if (mgf_spec && pss_cls)
			result = (*env)->NewObject(env, pss_cls,
			                (*env)->GetMethodID(env, pss_cls, "<init>",
			                                "(Ljava/lang/String;Ljava/lang/String;Ljava/security/spec/AlgorithmParameterSpec;II)V"),
			                (*env)->NewStringUTF(env, md), (*env)->NewStringUTF(env, "MGF1"), mgf_spec, (jint)salt, (jint)trailer);
	} else {
		ccl_throw(env, "java/io/IOException", "not RSASSA-PSS parameters with MGF1 and a known hash");
	}
	X509_ALGOR_free(mgf1_alg);
	RSA_PSS_PARAMS_free(pss);
	free(der);
	return result;
}
