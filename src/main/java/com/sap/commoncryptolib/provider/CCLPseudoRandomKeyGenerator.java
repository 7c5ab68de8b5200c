package com.sap.commoncryptolib.provider;

/**
 * Generates pseudo-random bits for a given algorithm, seed and length using
 * the corresponding natives methods of CoCrypt.
 */
class CCLPseudoRandomKeyGenerator {

    /**
     * Implementation of TLS specific pseudo-random function.
     * Any seed part that is null is viewed as an empty byte array.
     * @param algorithm a String representing the cryptographic algorithm
     * @param secret a byte array as secret to seed the TLS-PRF
     * @param seedLabel first part of the seed specifically for TLS
     * @param seedRandom 2nd part of the seed specifically for TLS
     * @param seedOptional 3rd part for TLS seed information
     * @param numberOfBytes how many bytes should be generated
     * @return pseudo-random bits
     **/
    public static byte[] getTlsPrfBytes(String algorithm, byte[] secret,
        byte[] seedLabel, byte[] seedRandom, byte[] seedOptional,
        int numberOfBytes) {
        // one buffer with the concatenation of seedLabel, seedRandom
        // and seedOptional
        byte[] tlsConcatSeeds =
            new byte[
                (null != seedLabel ?
                    seedLabel.length
                : 0)
                + (null != seedRandom ?
                          seedRandom.length
                        : 0)
                + (null != seedOptional ?
                    seedOptional.length
                    : 0)];
        // concatenate the different seed buffers  
        int concatOffset = 0;
        // The copy order fixes the layout as label, then random, then optional. For example,
        // lengths 13, 64 and 0 give a 77-byte seed with random starting at offset 13. Null parts
        // are skipped, and all-null gives a zero-length seed that is still passed on.
        if (null != seedLabel) {
            System.arraycopy(seedLabel, 0, tlsConcatSeeds, 0, seedLabel.length);
            concatOffset = seedLabel.length;
        }
        if (null != seedRandom) {
            System.arraycopy(
                seedRandom, 0, tlsConcatSeeds, concatOffset, seedRandom.length);
            concatOffset += seedRandom.length;
        }
        if (null != seedOptional) {
            System.arraycopy(
                seedOptional, 0, tlsConcatSeeds, concatOffset,
                seedOptional.length);
            concatOffset += seedOptional.length;
        }

        // numberOfBytes is passed through unchanged, and the native call sets the length of the
        // result.
        return getPRFBytes(algorithm, secret, tlsConcatSeeds, numberOfBytes);
    }

    /**
     * Implementation of TLS specific pseudo-random function.
     * @param algorithm a String representing the cryptographic algorithm
     * @param secret a byte array as secret to seed the TLS-PRF
     * @param seed byte array for TLS seed information
     * @param numberOfBytes how many bytes should be generated
     * @return pseudo-random bits
     **/
    public static byte[] getPRFBytes(String algorithm, byte[] secret,
            byte[] seed, int numberOfBytes) {
        // A plain pass-through with no argument checks on the Java side.
        return jniGetPRFBytes(algorithm, secret, seed, numberOfBytes);
    }

    /***
     * jniGetPRFBytes: Wrapper for CoCrypt.
     * Implementation of TLS specific pseudo-random function.
     * @param algorithm
     *           a String representing the cryptographic algorithm
     * @param secret
     *           a byte array as secret to seed the TLS-PRF
     * @param seed
     *           byte array for TLS seed information
     * @param numberOfBytes
     *           how many bytes should be generated
     **/
    private static native byte[] jniGetPRFBytes(String algorithm,
            byte[] secret, byte[] seed, int numberOfBytes);
}
