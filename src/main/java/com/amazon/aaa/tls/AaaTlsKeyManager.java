package com.amazon.aaa.tls;

import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKS;
import com.amazon.aaa.tls.certificate.AaaTlsCertificatePathProviderJKSImpl;
import com.amazon.aaa.tls.internal.AaaTlsKeyStoreFactory;
import com.amazon.aaa.tls.internal.util.ExceptionUtil;

import java.io.File;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.log4j.Logger;

/**
 * An extension of {@link X509ExtendedKeyManager} used for AaaTls. A user should
 * use this class, if they are not using the {@link AaaTlsSslContextFactory} in
 * order to get the {@link SSLContext}.
 *
 */
public final class AaaTlsKeyManager extends X509ExtendedKeyManager {

  private static final Logger log = Logger.getLogger(AaaTlsKeyManager.class);
  /**
   * Each instance forwards to the delegate loaded from its own path provider.
   */
  private volatile X509ExtendedKeyManager delegate = null;

  /**
   * Last modified time of the keystore when it was last read by this
   * application
   */
  private Instant timeKeyStoreLastModified;

  /**
   * The time at which we last read from disk to determine if the keystore has
   * been updated
   */
  private Instant timeLastCheckedDiskKeyStore;
  private final AaaTlsCertificatePathProviderJKS pathProvider;
  private final int diskKeyStoreCheckInterval;

  public static class Builder {
    private AaaTlsCertificatePathProviderJKS _pathProvider;
    private int _diskKeyStoreCheckInterval;

    public Builder() {
      _pathProvider = new AaaTlsCertificatePathProviderJKSImpl.Builder().build();
      // Default check interval is 60 seconds.
      _diskKeyStoreCheckInterval = 60;

    }

    public Builder(AaaTlsCertificatePathProviderJKS pathProvider) {
      _pathProvider = pathProvider;
      _diskKeyStoreCheckInterval = 60;
    }

    /**
     * Set the interval to determine after how long we want to refresh the
     * keystore on disk
     * 
     * @param delaySeconds check for new certificates on disk after the interval
     *          specified by delaySeconds
     * @return This builder
     */
    public Builder withInterval(int delaySeconds) {
      _diskKeyStoreCheckInterval = delaySeconds;
      return this;
    }

    /**
     * Builds the {@link AaaTlsKeyManager} for using AaaTls
     * 
     * @return AaaTlsKeyManager
     * @see AaaTlsSslContextFactory
     */
    public X509ExtendedKeyManager build() {
      return new AaaTlsKeyManager(_pathProvider, _diskKeyStoreCheckInterval);
    }
  }

  // Instances are created through Builder.build().
  private AaaTlsKeyManager(AaaTlsCertificatePathProviderJKS pathProvider, int diskCheckInterval) {
    super();

    this.pathProvider = pathProvider;
    this.diskKeyStoreCheckInterval = diskCheckInterval;

    // Use the configured KeyStore.
    Instant timeModified = getKeyStoreFileLastModifiedTime();
    // Loads eagerly, so a missing or unreadable keystore fails at build() rather than at the first
    // handshake.
    loadKeyStoreFromDisk(timeModified);
  }

  private Instant getKeyStoreFileLastModifiedTime() {
    // Determine the time keystore was last modified on disk
    String keyStorePath = pathProvider.getCertPath();
    // File.lastModified returns 0 when the file is missing or unreadable, so this yields the epoch
    // and never counts as newer than a loaded keystore.
    return Instant.ofEpochMilli(new File(keyStorePath).lastModified());
  }

  private synchronized void loadKeyStoreFromDisk(Instant timeModified) {
    // Intialize a KeyManagerFactory using the configured KeyStore.
    KeyManagerFactory factory = ExceptionUtil.e2rte(() -> KeyManagerFactory.getInstance("SunX509"));

    KeyStore keyStore = new AaaTlsKeyStoreFactory(pathProvider).getKeyStore();

    ExceptionUtil.e2rte(() -> factory.init(keyStore, pathProvider.getCertPassword().toCharArray()));

    KeyManager[] keyManagers = factory.getKeyManagers();
    // Only the first key manager is used, and it must be an X509ExtendedKeyManager or this cast
    // throws.
    delegate = (X509ExtendedKeyManager) keyManagers[0];
    // The time passed in was read before the load, so a file rewritten during loading shows a
    // later time at the next check and is loaded again.
    timeKeyStoreLastModified = timeModified;
    timeLastCheckedDiskKeyStore = Instant.now();
  }

  private synchronized void reloadKeyStoreFromDiskIfNecessary() {
    // abs() makes the result independent of argument order. getSeconds truncates, so with an
    // interval of 60 a check needs at least 61 whole seconds, e.g. 60.9s gives 60 and skips.
    Duration durationSinceLastCheck = Duration.between(Instant.now(), timeLastCheckedDiskKeyStore).abs();
    // timeLastCheckedDiskKeyStore changes only on a load, so once the interval has passed with no
    // newer file, every call reads the file time again.
    if (durationSinceLastCheck.getSeconds() > diskKeyStoreCheckInterval) {
      log.debug("Checking the disk for a new keystore");
      Instant timeModified = getKeyStoreFileLastModifiedTime();
      log.debug(String.format("The keystore on disk was last modified at %s", timeModified));
      log.debug(String.format("The keystore this application has was last modified at %s", timeKeyStoreLastModified));
      // Reloads only when the file is strictly newer; an equal or older time, including the epoch
      // for a missing file, keeps the current delegate.
      if (timeKeyStoreLastModified.isBefore(timeModified)) {
        log.info("Reloading the keystore");
        loadKeyStoreFromDisk(timeModified);
      }
    } else {
      log.debug("Not checking the disk for a new keystore");
    }
  }

  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    // Checked before delegating so alias and key lookups see a keystore replaced on disk.
    reloadKeyStoreFromDiskIfNecessary();
    return delegate.chooseClientAlias(keyType, issuers, socket);
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    reloadKeyStoreFromDiskIfNecessary();
    return delegate.chooseServerAlias(keyType, issuers, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    reloadKeyStoreFromDiskIfNecessary();
    return delegate.getCertificateChain(alias);
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    reloadKeyStoreFromDiskIfNecessary();
    return delegate.getClientAliases(keyType, issuers);
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    reloadKeyStoreFromDiskIfNecessary();
    return delegate.getPrivateKey(alias);
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    reloadKeyStoreFromDiskIfNecessary();
    return delegate.getServerAliases(keyType, issuers);
  }

  @Override
  public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
    return delegate.chooseEngineClientAlias(keyType, issuers, engine);
  }

  @Override
  public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
    return delegate.chooseEngineServerAlias(keyType, issuers, engine);
  }
}
