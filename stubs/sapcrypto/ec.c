/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): elliptic curves and EC keys.
 */
#include "sapcrypto.h"

int ccl_ec_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out)
{
	return -1;
}

char *ccl_ec_string_prop(EVP_PKEY *pkey, const char *name)
{
	return NULL;
}

ccl_kp_param *ccl_ec_kp_param(const char *curve)
{
	return NULL;
}

/* the curves this library offers, by the names CCLAlgParamKeyPair uses */
JNIEXPORT jobjectArray JNICALL JNI_NAME(CCL, jniGetEcCurves)(JNIEnv *env, jclass cls)
{
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}
