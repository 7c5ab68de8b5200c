/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): Diffie-Hellman parameters and keys.
 */
#include "sapcrypto.h"

int ccl_dh_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out)
{
	return -1;
}

ccl_kp_param *ccl_dh_kp_param(const char *identifier)
{
	return NULL;
}
