package com.elsatia.model.platform;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Envelope of a text encrypted with an account data key, and the version of that key.
 */
@XmlRootElement(name = "vaultEncryption")
@XmlAccessorType(XmlAccessType.NONE)
public class VaultEncryption {

    @XmlElement(name = "encryptedString")
    private String _encryptedString;
    @XmlElement(name = "keyVersion")
    private Long _keyVersion;

    public String getEncryptedString() {
        return _encryptedString;
    }

    public Long getKeyVersion() {
        return _keyVersion;
    }
}
