package com.elsatia.model.message.update;

/**
 * The OFTP2 file cipher suite selection (SFIDCIPH). It is stored by ordinal, so the order follows
 * the protocol codes: 0 none, 1 3DES/RSA/SHA-1, 2 AES-256/RSA/SHA-1.
 */
public enum OFTPCipherSuite {
    NONE,
    TRIPLE_DES_RSA_SHA1,
    AES_RSA_SHA1
}
