/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): elliptic curves and EC keys.
 * Key-pair parameters are an EVP_PKEY holding a named curve; the curve values come from
 * OpenSSL's EC_GROUP of that name.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/objects.h>
#include <openssl/param_build.h>
#include "sapcrypto.h"

/* the curves this library offers, by their NIST names as OpenSSL has them */
static const char *curves[] = { "P-192", "P-224", "P-256", "P-384", "P-521" };
#define CURVE_COUNT (sizeof(curves) / sizeof(curves[0]))

/* the NID of the key's or parameters' named curve, NID_undef if it has none */
static int curve_nid(EVP_PKEY *pkey)
{
	char name[64];
	if (!EVP_PKEY_get_utf8_string_param(pkey, OSSL_PKEY_PARAM_GROUP_NAME, name, sizeof(name), NULL))
		return NID_undef;
	return OBJ_txt2nid(name);
}

static int bn_prop(const BIGNUM *bn, unsigned char **out)
{
	return bn ? ccl_bn_out(bn, out) : -1;
}

/* a value of the key's own: ec.s, ec.w.x, ec.w.y; -1 if the key has none */
static int key_value(EVP_PKEY *pkey, const char *param, unsigned char **out)
{
	BIGNUM *bn = NULL;
	int len = EVP_PKEY_get_bn_param(pkey, param, &bn) ? ccl_bn_out(bn, out) : -1;
	BN_clear_free(bn);
	return len;
}

/* a value of the curve: ec.curve.*, ec.generator.*, ec.order, ec.cofactor */
static int curve_value(EC_GROUP *group, const char *name, unsigned char **out)
{
	BIGNUM *p = BN_new(), *a = BN_new(), *b = BN_new(), *x = BN_new(), *y = BN_new();
	int len = -1;
	if (!EC_GROUP_get_curve(group, p, a, b, NULL)
	                || !EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), x, y, NULL))
		len = -1;
	else if (strcmp(name, "ec.curve.field.prime") == 0)
		len = bn_prop(p, out);
	else if (strcmp(name, "ec.curve.a") == 0)
		len = bn_prop(a, out);
	else if (strcmp(name, "ec.curve.b") == 0)
		len = bn_prop(b, out);
	else if (strcmp(name, "ec.generator.x") == 0)
		len = bn_prop(x, out);
	else if (strcmp(name, "ec.generator.y") == 0)
		len = bn_prop(y, out);
	else if (strcmp(name, "ec.order") == 0)
		len = bn_prop(EC_GROUP_get0_order(group), out);
	else if (strcmp(name, "ec.cofactor") == 0)
		len = bn_prop(EC_GROUP_get0_cofactor(group), out);
	BN_free(p);
	BN_free(a);
	BN_free(b);
	BN_free(x);
	BN_free(y);
	return len;
}

int ccl_ec_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out)
{
	unsigned char *der = NULL;
	EC_GROUP *group;
	int len, nid;
	if (strcmp(name, "ec.s") == 0)
		return key_value(pkey, OSSL_PKEY_PARAM_PRIV_KEY, out);
	if (strcmp(name, "ec.w.x") == 0)
		return key_value(pkey, OSSL_PKEY_PARAM_EC_PUB_X, out);
	if (strcmp(name, "ec.w.y") == 0)
		return key_value(pkey, OSSL_PKEY_PARAM_EC_PUB_Y, out);
	nid = curve_nid(pkey);
	if (nid == NID_undef)
		return -1;
	/* the DER OID, as AlgorithmParameters "EC" encodes a named curve */
	if (strcmp(name, "ec.oid.encoded") == 0) {
		len = i2d_ASN1_OBJECT(OBJ_nid2obj(nid), &der);
		if (len < 0)
			return -1;
		*out = malloc(len);
		memcpy(*out, der, len);
		OPENSSL_free(der);
		return len;
	}
	group = EC_GROUP_new_by_curve_name(nid);
	len = group ? curve_value(group, name, out) : -1;
	EC_GROUP_free(group);
	return len;
}

char *ccl_ec_string_prop(EVP_PKEY *pkey, const char *name)
{
	char buf[80];
	const char *nist;
	int nid = curve_nid(pkey);
	if (nid == NID_undef)
		return NULL;
	nist = EC_curve_nid2nist(nid);
	/* every curve offered lies over a prime field */
	if (strcmp(name, "ec.curve.field.type") == 0)
		return strdup("prime");
	if (strcmp(name, "ec.oid") == 0)
		return OBJ_obj2txt(buf, sizeof(buf), OBJ_nid2obj(nid), 1) > 0 ? strdup(buf) : NULL;
	/* the name the curve has in CCL.getEcCurves(), e.g. "P-256" */
	if (strcmp(name, "ec.name") == 0)
		return nist ? strdup(nist) : NULL;
	/* one standard name: each offered curve P-<bits> is secp<bits>r1 */
	if (strcmp(name, "ec.aliases") == 0 && nist) {
		snprintf(buf, sizeof(buf), "secp%sr1", nist + 2);
		return strdup(buf);
	}
	return NULL;
}

/* "P-256" etc.: parameters holding the named curve; NULL for a curve not offered */
ccl_kp_param *ccl_ec_kp_param(const char *curve)
{
	EVP_PKEY_CTX *ctx;
	EVP_PKEY *params = NULL;
	size_t i;
	for (i = 0; i < CURVE_COUNT && strcmp(curve, curves[i]) != 0; i++)
		;
	if (i == CURVE_COUNT)
		return NULL;
	ctx = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
	if (!ctx || EVP_PKEY_paramgen_init(ctx) <= 0 || EVP_PKEY_CTX_set_ec_paramgen_curve_nid(ctx, EC_curve_nist2nid(curve)) <= 0
	                || EVP_PKEY_paramgen(ctx, &params) <= 0)
		params = NULL;
	EVP_PKEY_CTX_free(ctx);
	return params ? ccl_kp_param_new(0, params) : NULL;
}

/* the curves this library offers, by the names CCLAlgParamKeyPair uses */
JNIEXPORT jobjectArray JNICALL JNI_NAME(CCL, jniGetEcCurves)(JNIEnv *env, jclass cls)
{
	jobjectArray names = (*env)->NewObjectArray(env, CURVE_COUNT, (*env)->FindClass(env, "java/lang/String"), NULL);
	size_t i;
	for (i = 0; names && i < CURVE_COUNT; i++)
		(*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, curves[i]));
	return names;
}

/* an EC key on the curve of the key-pair parameters from one OSSL_PKEY_PARAM value */
static EVP_PKEY *ec_key_from(jlong algParam, const char *param, const unsigned char *data, int len, int selection)
{
	ccl_kp_param *p = ccl_get(algParam, &ccl_kp_param_type);
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = NULL;
	EVP_PKEY *pkey = NULL;
	BIGNUM *bn = NULL;
	int nid = p && p->params ? curve_nid(p->params) : NID_undef;
	if (nid != NID_undef && bld && OSSL_PARAM_BLD_push_utf8_string(bld, OSSL_PKEY_PARAM_GROUP_NAME, OBJ_nid2sn(nid), 0)) {
		if (selection == EVP_PKEY_PUBLIC_KEY)
			OSSL_PARAM_BLD_push_octet_string(bld, param, data, len);
		/* a private key without its public point is encoded without it, as the JDK does */
		else if ((bn = BN_bin2bn(data, len, NULL)) != NULL && OSSL_PARAM_BLD_push_BN(bld, param, bn))
			OSSL_PARAM_BLD_push_int(bld, OSSL_PKEY_PARAM_EC_INCLUDE_PUBLIC, 0);
		params = OSSL_PARAM_BLD_to_param(bld);
		ctx = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
		if (!params || !ctx || EVP_PKEY_fromdata_init(ctx) <= 0 || EVP_PKEY_fromdata(ctx, &pkey, selection, params) <= 0)
			pkey = NULL;
	}
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	BN_clear_free(bn);
	return pkey;
}

/* an uncompressed point 04 || X || Y; 0 if it is no point of the curve */
JNIEXPORT jlong JNICALL JNI_NAME(CCLPublicKey, jniImportECKey)(JNIEnv *env, jclass cls, jbyteArray keyEnc, jlong algParam)
{
	int len;
	unsigned char *point = ccl_bytes(env, keyEnc, &len);
	EVP_PKEY *pkey = ec_key_from(algParam, OSSL_PKEY_PARAM_PUB_KEY, point, len, EVP_PKEY_PUBLIC_KEY);
	free(point);
	return pkey ? CCL_HANDLE(ccl_key_new(pkey, 0)) : 0;
}

/* the private value s (two's complement); the key holds no public point */
JNIEXPORT jlong JNICALL JNI_NAME(CCLPrivateKey, jniImportECKey)(JNIEnv *env, jclass cls, jbyteArray key, jlong algParam)
{
	int len;
	unsigned char *s = ccl_bytes(env, key, &len);
	EVP_PKEY *pkey = ec_key_from(algParam, OSSL_PKEY_PARAM_PRIV_KEY, s, len, EVP_PKEY_KEYPAIR);
	OPENSSL_clear_free(s, len + 1);
	if (!pkey) {
		ccl_throw(env, "java/security/InvalidKeyException", "not a private key of the curve");
		return 0;
	}
	return CCL_HANDLE(ccl_key_new(pkey, 1));
}
