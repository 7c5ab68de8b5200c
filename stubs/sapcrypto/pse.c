/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): the PSE key store (CCLKeyStorePSE).
 *
 * The PSE container format belongs to the real library and cannot be had. In its place this
 * stand-in reads a PKCS#12 file, which holds the same parts, opened with the PIN as the PKCS#12
 * password (OpenSSL's PKCS12_parse):
 * - the private key is the file's first private key, the own certificate the one that matches it;
 * - the own certificate chain is the own certificate followed by its issuers as found among the
 *   file's other certificates, up to a self-issued one or one whose issuer is not in the file;
 * - the trusted certificates are all other certificates of the file, in the order OpenSSL gives.
 * The creation date is the notBefore time of the own certificate, in UTC ("yyyyMMddHHmmssZ").
 */
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include <openssl/pkcs12.h>
#include "sapcrypto.h"

typedef struct pse {
	ccl_obj hdr;
	EVP_PKEY *pkey;
	X509 *cert;
	STACK_OF(X509) *chain;
	STACK_OF(X509) *trusted;
} pse;

static void release_pse(void *obj)
{
	pse *p = obj;
	EVP_PKEY_free(p->pkey);
	X509_free(p->cert);
	sk_X509_pop_free(p->chain, X509_free);
	sk_X509_pop_free(p->trusted, X509_free);
}

static const ccl_type pse_type = { "CCLKeyStorePSE", release_pse, NULL, NULL };

/* moves the own certificate's issuers from p->trusted to p->chain, after the own certificate */
static void build_chain(pse *p)
{
	X509 *cur = p->cert, *issuer = NULL;
	int i;
	p->chain = sk_X509_new_null();
	if (!cur)
		return;
	X509_up_ref(cur);
	sk_X509_push(p->chain, cur);
	while (X509_check_issued(cur, cur) != X509_V_OK) {
		issuer = NULL;
		for (i = 0; i < sk_X509_num(p->trusted) && !issuer; i++)
			if (X509_check_issued(sk_X509_value(p->trusted, i), cur) == X509_V_OK)
				issuer = sk_X509_delete(p->trusted, i);
		if (!issuer)
			break;
		sk_X509_push(p->chain, issuer);
		cur = issuer;
	}
}

/* a wrong PIN or data that is no PKCS#12 file gives 0, which the Java side reports */
JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyStorePSE, jniNewWithPSE)(JNIEnv *env, jclass cls, jbyteArray data, jcharArray pin)
{
	int len, passlen = 0;
	unsigned char *der = ccl_bytes(env, data, &len);
	const unsigned char *q = der;
	PKCS12 *p12 = d2i_PKCS12(NULL, &q, len);
	char *pass = ccl_chars(env, pin, &passlen);
	pse *p = ccl_new(sizeof(*p), &pse_type);
	int ok = p12 && PKCS12_parse(p12, pass, &p->pkey, &p->cert, &p->trusted);
	free(der);
	PKCS12_free(p12);
	if (pass)
		OPENSSL_cleanse(pass, passlen);
	free(pass);
	if (!ok) {
		release_pse(p);
		free(p);
		return 0;
	}
	if (!p->trusted)
		p->trusted = sk_X509_new_null();
	build_chain(p);
	return CCL_HANDLE(p);
}

static pse *pse_of(JNIEnv *env, jlong handle)
{
	pse *p = ccl_get(handle, &pse_type);
	return p ? p : ccl_bad_handle(env);
}

/* the DER encoding of cert, or null */
static jbyteArray cert_bytes(JNIEnv *env, X509 *cert)
{
	unsigned char *der = NULL;
	int len = cert ? i2d_X509(cert, &der) : -1;
	jbyteArray result = len > 0 ? ccl_jbytes(env, der, len) : NULL;
	OPENSSL_free(der);
	return result;
}

/* the certificate at index of certs; KeyStoreException when index is out of range */
static jbyteArray cert_at(JNIEnv *env, STACK_OF(X509) *certs, jlong index)
{
	if (index < 0 || index >= sk_X509_num(certs)) {
		ccl_throw(env, "java/security/KeyStoreException", "certificate index out of range");
		return NULL;
	}
	return cert_bytes(env, sk_X509_value(certs, (int)index));
}

/* without an own certificate there is no date: KeyStoreException */
JNIEXPORT jstring JNICALL JNI_NAME(CCLKeyStorePSE, jniGetCreationDate)(JNIEnv *env, jclass cls, jlong handle)
{
	pse *p = pse_of(env, handle);
	struct tm tm;
	char date[32];
	if (!p)
		return NULL;
	if (!p->cert || !ASN1_TIME_to_tm(X509_get0_notBefore(p->cert), &tm)) {
		ccl_throw(env, "java/security/KeyStoreException", "no creation date");
		return NULL;
	}
	strftime(date, sizeof(date), "%Y%m%d%H%M%SZ", &tm);
	return (*env)->NewStringUTF(env, date);
}

/* a new key object on the private key each call; 0 if the file has none */
JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyStorePSE, jniGetPrivateKey)(JNIEnv *env, jclass cls, jlong handle)
{
	pse *p = pse_of(env, handle);
	if (!p || !p->pkey)
		return 0;
	EVP_PKEY_up_ref(p->pkey);
	return CCL_HANDLE(ccl_key_new(p->pkey, 1));
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLKeyStorePSE, jniGetOwnCertificate)(JNIEnv *env, jclass cls, jlong handle)
{
	pse *p = pse_of(env, handle);
	return p ? cert_bytes(env, p->cert) : NULL;
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyStorePSE, jniGetOwnCertificateChainCount)(JNIEnv *env, jclass cls, jlong handle)
{
	pse *p = pse_of(env, handle);
	return p ? sk_X509_num(p->chain) : 0;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLKeyStorePSE, jniGetOwnCertificateChain)(JNIEnv *env, jclass cls, jlong handle, jlong index)
{
	pse *p = pse_of(env, handle);
	return p ? cert_at(env, p->chain, index) : NULL;
}

JNIEXPORT jlong JNICALL JNI_NAME(CCLKeyStorePSE, jniGetTrustedCertificatesCount)(JNIEnv *env, jclass cls, jlong handle)
{
	pse *p = pse_of(env, handle);
	return p ? sk_X509_num(p->trusted) : 0;
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(CCLKeyStorePSE, jniGetTrustedCertificate)(JNIEnv *env, jclass cls, jlong handle, jlong index)
{
	pse *p = pse_of(env, handle);
	return p ? cert_at(env, p->trusted, index) : NULL;
}
