/*
 * Stand-in for the native library sapcrypto (see sapcrypto.h): RSA keys.
 */
#include "sapcrypto.h"

int ccl_rsa_binary_prop(EVP_PKEY *pkey, const char *name, unsigned char **out)
{
	return -1;
}
