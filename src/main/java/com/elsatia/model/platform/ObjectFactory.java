package com.elsatia.model.platform;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the JAXB root types of this package, so that it can be loaded as a context path.
 */
@XmlRegistry
public class ObjectFactory {

    public VaultEncryption createVaultEncryption() {
        return new VaultEncryption();
    }
}
