package com.amazon.aaa.tls.internal;

import java.security.KeyStore;

/**
 * Gives a loaded key store.
 */
public interface KeyStoreFactory {
    KeyStore getKeyStore();
}
