/*
 * Builds SAML metadata providers from two directories: each .xml file in the local directory names
 * an alias and is paired with a same-named XML file in the remote directory, or with a metadataURL
 * from the alias's remote properties file. refreshMetadata clears four lookup caches and rescans
 * the directories under the write lock. Each alias gets a local and a remote
 * DynamicExtendedMetadataDelegate, is reloaded only when one of its files became newer, and is
 * dropped when its files are gone. Entity ID, descriptor and extended-metadata lookups are
 * answered from those caches, and a miss is filled by the superclass lookup under a read-write
 * lock.
 */
package fi.taldabex.testlab.ext.saml.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.FileBackedHTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ResourceBackedMetadataProvider;
import org.opensaml.util.resource.FilesystemResource;
import org.opensaml.util.resource.ResourceException;
import org.opensaml.xml.parse.ParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataManager;

/**
 * Automatically loads metadata from two directories: local and remote-directories,
 * and binds them at aliases by naming the files correspondingly.
 * 
 * Each alias may also have a properties file in either directory for overriding settings
 * of the extended metadata, for instance "signMetadata=true".
 * 
 * Properties in the remote files may start with http. and will specify how the remote
 * metadata will be loaded from the specified metadataURL.
 * 
 */
public class AliasLoadingCachingMetadataManager extends MetadataManager {
  
  protected final Logger log = LoggerFactory.getLogger(AliasLoadingCachingMetadataManager.class);
  
  /**
   * Alias to entity ID, filled by getEntityIdForAlias.
   */
  protected Map<String, String> aliasCache;
  /**
   * Entity ID to descriptor, filled by getEntityDescriptor(String).
   */
  protected Map<String, EntityDescriptor> basicMetadataCache;
  /**
   * Hash to descriptor, filled by getEntityDescriptor(byte[]).
   */
  protected Map<byte[], EntityDescriptor> hashMetadataCache;
  /**
   * Entity ID to extended metadata, filled by getExtendedMetadata.
   */
  protected Map<String, ExtendedMetadata> extendedMetadataCache;
  
  /**
   * Guards the cache maps and the provider list: refreshMetadata holds the write lock while it
   * swaps caches and rebuilds providers, and lookups take the read lock.
   */
  protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  
  protected File localPath;
  protected File remotePath;
  
  protected ExtendedMetadata defaultsForLocals;
  protected ExtendedMetadata defaultsForRemotes;
  
  protected ParserPool parserPool;
  
  /**
   * Alias to the newest modification time of its XML and properties files at its last successful
   * load, compared on each rescan to decide whether the alias must be rebuilt.
   */
  protected Map<String, Long> lastModifieds = new HashMap<String, Long>();
  
  protected String defaultIDP;
  
  public AliasLoadingCachingMetadataManager(List<MetadataProvider> providers, String localPath, String remotePath, ExtendedMetadata defaultsForLocals, ExtendedMetadata defaultsForRemotes) throws MetadataProviderException {
    super(providers);

    this.aliasCache = new HashMap<String, String>();
    this.basicMetadataCache = new HashMap<String, EntityDescriptor>();
    this.hashMetadataCache = new HashMap<byte[], EntityDescriptor>();
    this.extendedMetadataCache = new HashMap<String, ExtendedMetadata>();

    this.localPath = new File(localPath);
    this.remotePath = new File(remotePath);
    this.defaultsForLocals = defaultsForLocals;
    this.defaultsForRemotes = defaultsForRemotes;
    
    // The superclass is told to check for refreshes every 60000 ms, which is one minute.
    super.setRefreshCheckInterval(60000L);
  }
  
  @Override
  public void refreshMetadata() {
    // The whole reset runs under the write lock, so no lookup can read a half-rebuilt cache or
    // provider list. Fresh maps replace the old ones, so entries cached before the rescan are not
    // served afterwards.
    try {
      lock.writeLock().lock();
      log.debug("Clearing metadata cache");
      this.aliasCache = new HashMap<String, String>();
      this.basicMetadataCache = new HashMap<String, EntityDescriptor>();
      this.hashMetadataCache = new HashMap<byte[], EntityDescriptor>();
      this.extendedMetadataCache = new HashMap<String, ExtendedMetadata>();
      
      try {
        refreshAvailableProviders();
      } catch (Exception ee) {
        // Checked failures from the directory scan are wrapped, because this override cannot
        // declare them.
        throw new RuntimeException(ee);
      }
      
      super.refreshMetadata();
    } finally {
      lock.writeLock().unlock();
    }
  }
  
  /**
   * Scans the local directory for alias XML files and decides, for each alias, whether to skip it,
   * keep its current providers or rebuild them. Afterwards it removes the providers of aliases
   * that were not found in this pass.
   */
  protected void refreshAvailableProviders() throws MetadataProviderException, ResourceException {
    List<String> foundAliases = new ArrayList<String>();
    
    // The null extension argument means only files directly in localPath ending in .xml are
    // listed.
    Collection<File> localXmlFiles = FileUtils.listFiles(localPath, new SuffixFileFilter(".xml"), null);
    for (File localXml : localXmlFiles) {
      // The alias is the file name up to the first ".xml", so "idp1.xml" gives "idp1" and
      // "a.xml.xml" gives "a".
      String alias = localXml.getName().substring(0, localXml.getName().indexOf(".xml"));
      File localProperties = FileUtils.getFile(localPath, alias+".properties");
      File remoteProperties = FileUtils.getFile(remotePath, alias+".properties");
      
      String remoteMetadataURL = getPropertyFromFile(remoteProperties, "metadataURL");
      boolean remoteMetadataIsLoadedOverNetwork = remoteMetadataURL != null;
      
      File remoteXml = FileUtils.getFile(remotePath, localXml.getName());
      
      // Without a metadataURL the remote side must be a file of the same name in the remote
      // directory. If it is missing, the alias is left out of foundAliases, so the pruning step
      // below also unloads any providers it had.
      if (!remoteMetadataIsLoadedOverNetwork && (remoteXml == null || !remoteXml.exists())) {
        log.warn("Local metadata directory contains metadata {} but remote metadata not {} not found.", localXml, remoteXml);
        continue;
      }
      foundAliases.add(alias);

      // Load or reload it
      long filesLastModified = remoteXml != null ?
          Math.max(localXml.lastModified(), remoteXml.lastModified()) :
            localXml.lastModified();
      // File.lastModified returns 0 for a file that does not exist, so a missing properties file
      // never raises the maximum.
      if (localProperties != null)
        filesLastModified = Math.max(filesLastModified, localProperties.lastModified());
      if (remoteProperties != null)
        filesLastModified = Math.max(filesLastModified, remoteProperties.lastModified());
      Long lastModified = lastModifieds.get(alias);
      // Rebuilds on the first sight of an alias or when any of its files is newer. For example,
      // stored 1000 and a remote properties file now at 1500 triggers a reload, while all files at
      // or below 1000 leave the current providers in place.
      if (lastModified == null || filesLastModified > lastModified) {

        // Every existing delegate for this alias is removed and destroyed first (local and remote
        // alike), so the pair added below does not sit next to stale copies.
        List<ExtendedMetadataDelegate> availableProviders = getAvailableProviders();
        for (ExtendedMetadataDelegate provider : availableProviders) {
          if (provider instanceof DynamicExtendedMetadataDelegate) {
            String forAlias = ((DynamicExtendedMetadataDelegate)provider).getForAlias();
            if (forAlias.equals(alias)) {
              log.debug("refreshAvailableProviders: For refresh, removing loaded provider for {}", forAlias);
              removeMetadataProvider(provider);
              provider.destroy();
            }
          }
        }

        log.debug("refreshAvailableProviders: Initializing {} from {} - {}", alias, localXml, remoteXml);
        try {
          // Load local provider
          ResourceBackedMetadataProvider localLoaderProvider = new ResourceBackedMetadataProvider(
                new Timer(), new FilesystemResource(localXml.toURI())) {
            // If a reload of the file fails, a change event is still emitted before the exception
            // is rethrown, so observers of this provider hear about the failed refresh as well.
            @Override
            protected byte[] fetchMetadata() throws MetadataProviderException {
              try {
                return super.fetchMetadata();
              } catch(MetadataProviderException e) {
                emitChangeEvent();
                throw e;
              }
            }
          };
          
          localLoaderProvider.setParserPool(parserPool);
          localLoaderProvider.setMinRefreshDelay(60000); // Reload the metadata file once a minute
          localLoaderProvider.setMaxRefreshDelay(60000L); // idem
            
          // The defaults are cloned so that alias-specific settings and the local flag do not
          // change the shared defaults object used by every other alias.
          ExtendedMetadata lmd = defaultsForLocals.clone();
          lmd.setLocal(true);
          lmd.setAlias(alias);
          if (localProperties != null) {
            // Each key in the local properties file is applied as a bean property of the extended
            // metadata, for example signMetadata=true.
            setPropertiesFromFile(localProperties, lmd);
          }
          
          DynamicExtendedMetadataDelegate localProvider = new DynamicExtendedMetadataDelegate(localLoaderProvider, lmd);
          localProvider.setForAlias(alias);
          localProvider.setLocal(true);
          
          MetadataProvider remoteLoaderProvider;
          
          if (remoteMetadataURL != null) {
            // Load remote provider
            log.debug("refreshAvailableProviders: remote for {} is set to be loaded/refreshed from {}", alias, remoteMetadataURL);

            HttpClientParams clientParams = new HttpClientParams();
            // Only keys starting with "http." are applied, with the prefix removed, so
            // "http.soTimeout=10000" sets soTimeout to 10000 on the client parameters.
            setPropertiesFromFile(remoteProperties, clientParams, "http.");
            
            int timeout = clientParams.getSoTimeout();
            // A zero socket timeout means none was configured, so 5000 ms is used. The same value
            // also becomes the connection timeout on the next lines.
            if (timeout == 0) {
              timeout = 5000;
              clientParams.setSoTimeout(timeout);
            }

            HttpClient client = new HttpClient(clientParams);
            client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
            
            // The metadata is cached under the remote directory
            FileBackedHTTPMetadataProvider fromHTTPProvider = new FileBackedHTTPMetadataProvider(
                new Timer(), client, remoteMetadataURL, remotePath.getAbsolutePath()+File.separator+alias+"_cached.xml");
            fromHTTPProvider.setParserPool(parserPool);
            
            String metadataRefreshDelay = getPropertyFromFile(remoteProperties, "metadataRefreshDelay"); // seconds
            // The property is in seconds, so 3600 gives 3600000 ms. A non-numeric value throws,
            // which lands in the catch below: the alias is skipped and its timestamp is not
            // stored, so it is tried again on the next refresh.
            int refreshEveryMs = metadataRefreshDelay != null ? Integer.parseInt(metadataRefreshDelay)*1000 : 14400000; // 4h default if metadataRefreshDelay is null
            fromHTTPProvider.setMinRefreshDelay(refreshEveryMs);
            fromHTTPProvider.setMaxRefreshDelay(refreshEveryMs);

            remoteLoaderProvider = fromHTTPProvider;
          } else {
            log.debug("refreshAvailableProviders: remote for {} is set to be loaded/refreshed from a file {}", alias, remoteXml.getName());

            ResourceBackedMetadataProvider fromDiskProvider = new ResourceBackedMetadataProvider(
                new Timer(), new FilesystemResource(remoteXml.toURI())) {
              @Override
              protected byte[] fetchMetadata() throws MetadataProviderException {
                try {
                  return super.fetchMetadata();
                } catch(MetadataProviderException e) {
                  emitChangeEvent();
                  throw e;
                }
              }
            };

            fromDiskProvider.setParserPool(parserPool);
            fromDiskProvider.setMinRefreshDelay(60000); // Reload the metadata file once a minute
            fromDiskProvider.setMaxRefreshDelay(60000L); // idem

            remoteLoaderProvider = fromDiskProvider;
          }

          ExtendedMetadata rmd = defaultsForRemotes.clone();
          rmd.setLocal(false);
          if (remoteProperties != null) {
            // Override the remote defaults with the settings in the properties file
            setPropertiesFromFile(remoteProperties, rmd);
          }

          DynamicExtendedMetadataDelegate remoteProvider = new DynamicExtendedMetadataDelegate(remoteLoaderProvider, rmd);
          remoteProvider.setForAlias(alias);
          remoteProvider.setLocal(false);

          // Providers are registered only after both delegates were built, so a failure above
          // leaves this alias with no providers instead of half a pair.
          addMetadataProvider(localProvider);
          addMetadataProvider(remoteProvider);
          
          log.debug("refreshAvailableProviders: Initialized alias {} as {} with local settings:\n{}... and remote settings:\n{}", alias,
              remoteMetadataIsLoadedOverNetwork ? "FileBackedHTTPMetadataProvider" : "ResourceBackedMetadataProvider",
                  ReflectionToStringBuilder.toString(lmd, ToStringStyle.MULTI_LINE_STYLE),
                  ReflectionToStringBuilder.toString(rmd, ToStringStyle.MULTI_LINE_STYLE));
          
          // The timestamp is stored only on success, which makes a failed alias be retried on
          // every later refresh.
          lastModifieds.put(alias, filesLastModified);
        } catch (Exception e) {
          log.warn("refreshAvailableProviders: Failed to initialize "+alias+", skipping.", e);
          continue;
        }
      }
    }

    // Removes delegates whose alias no longer has a loadable local XML file this pass, and forgets
    // its timestamp so a reappearing alias is loaded fresh.
    List<ExtendedMetadataDelegate> availableProviders = getAvailableProviders();
    for (ExtendedMetadataDelegate provider : availableProviders) {
      if (provider instanceof DynamicExtendedMetadataDelegate) {
        String forAlias = ((DynamicExtendedMetadataDelegate)provider).getForAlias();
        if (!foundAliases.contains(forAlias)) {
          log.debug("refreshAvailableProviders: Removing non-existing loaded provider for {}", forAlias);
          removeMetadataProvider(provider);
          lastModifieds.remove(forAlias);
          provider.destroy();
        }
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("refreshAvailableProviders: availableProviders now {}", getAvailableProviders());
    }
  }

  /**
   * Returns the first dynamic delegate whose descriptor for entityID reports exactly that entity
   * ID, or null if none does. A delegate that throws while being asked is skipped, not treated as
   * a failure of the whole search.
   */
  public DynamicExtendedMetadataDelegate getDynamicMetadataForEntityID(String entityID) {
    try {
      lock.readLock().lock();
      
      List<ExtendedMetadataDelegate> availableProviders = getAvailableProviders();
      for (ExtendedMetadataDelegate provider : availableProviders) {
        if (provider instanceof DynamicExtendedMetadataDelegate) {
          try {
            DynamicExtendedMetadataDelegate dp = (DynamicExtendedMetadataDelegate) provider;
            EntityDescriptor ed = dp.getEntityDescriptor(entityID);
            log.debug("getDynamicMetadataForEntityID: descriptor for {} is {}", entityID, ed);
            if (ed != null && entityID.equals(ed.getEntityID())) {
              return dp;
            }
          } catch (MetadataProviderException e) {
            continue;
          }
        }
      }
      return null;
    } finally {
      lock.readLock().unlock();
    }
  }
  
  /**
   * Returns the first remote (non-local) delegate registered for the alias, or null. The local
   * delegate of the same alias is never returned here.
   */
  public DynamicExtendedMetadataDelegate getAvailableRemoteMetadataForAlias(String alias) {
    try {
      lock.readLock().lock();
      
      List<ExtendedMetadataDelegate> availableProviders = getAvailableProviders();
      for (ExtendedMetadataDelegate provider : availableProviders) {
        if (provider instanceof DynamicExtendedMetadataDelegate) {
          DynamicExtendedMetadataDelegate dp = (DynamicExtendedMetadataDelegate) provider;
          if (!dp.isLocal() && alias.equals(dp.getForAlias())) {
            return dp;
          }
        }
      }
      
      return null;
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Applies every key of a properties file as a bean property through BeanUtils, which converts
   * the string values to the property types. A null or missing file, or a null bean, does nothing,
   * and errors while closing the stream are ignored.
   */
  protected void setPropertiesFromFile(final File file, final Object bean) throws Exception {
    if (file != null && bean != null && file.exists()) {
      InputStream stream = null;
      try {
        stream = new FileInputStream(file);
        Properties properties = new Properties();
        properties.load(stream);
        for (String attribute : properties.stringPropertyNames()) {
          BeanUtils.setProperty(bean, attribute, properties.getProperty(attribute));
        }
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception ee) {}
        }
      }
    }
  }
  
  /**
   * Like the method above, but only keys starting with prefix are used, with the prefix cut off
   * before setting. A null prefix applies every key.
   */
  protected void setPropertiesFromFile(final File file, final Object bean, String prefix) throws Exception {
    if (file != null && bean != null && file.exists()) {
      InputStream stream = null;
      try {
        stream = new FileInputStream(file);
        Properties properties = new Properties();
        properties.load(stream);
        for (String attribute : properties.stringPropertyNames()) {
          if (prefix == null || attribute.startsWith(prefix)) {
            String value = properties.getProperty(attribute);
            if (prefix != null) {
              attribute = attribute.substring(prefix.length());
            }
            if (log.isDebugEnabled()) {
              log.debug("Setting {} as {} on {}.", attribute, value, bean.getClass().getSimpleName());
            }
            BeanUtils.setProperty(bean, attribute, value);
          }
        }
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception ee) {}
        }
      }
    }
  }

  /**
   * Reads one property from a file. It returns null when the file is null or missing, when the key
   * is absent, or when loading fails, in which case the error is logged.
   */
  protected String getPropertyFromFile(final File file, final String propertyName) {
    if (file != null && file.exists()) {
      InputStream stream = null;
      try {
        stream = new FileInputStream(file);
        Properties properties = new Properties();
        properties.load(stream);
        return properties.getProperty(propertyName, null);
      } catch (Exception e) {
        log.error("Could not load "+file.getAbsolutePath(), e);
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception ee) {}
        }
      }
    }
    return null;
  }

  @Override
  public String getEntityIdForAlias(String entityAlias) throws MetadataProviderException {
    // Each of these overrides answers from its cache and falls back to the superclass lookup only
    // on a miss.
    return getFromCacheOrUpdate(aliasCache, entityAlias, aliasLoader);
  }

  @Override
  public EntityDescriptor getEntityDescriptor(String entityID) throws MetadataProviderException {
    return getFromCacheOrUpdate(basicMetadataCache, entityID, entityLoader);
  }

  @Override
  public EntityDescriptor getEntityDescriptor(byte[] hash) throws MetadataProviderException {
    return getFromCacheOrUpdate(hashMetadataCache, hash, entityHashLoader);
  }

  @Override
  public ExtendedMetadata getExtendedMetadata(String entityID) throws MetadataProviderException {
    return getFromCacheOrUpdate(extendedMetadataCache, entityID, extendedLoader);
  }

  /**
   * A read-through cache with double-checked locking: a null key gives null, a hit is served under
   * the read lock, and a miss releases the read lock, takes the write lock and checks again before
   * loading. The read lock must be released first because a ReentrantReadWriteLock cannot upgrade
   * a held read lock to the write lock. The second check stops two threads that missed together
   * from both loading. A null result is cached too, since the hit test uses containsKey. A loader
   * exception propagates and leaves the cache unchanged.
   */
  private <T, U> T getFromCacheOrUpdate(Map<U, T> cache, U key, ValueLoader<T, U> valueLoader) throws MetadataProviderException {
    if (key == null) {
      return null;
    }
    
    // Hit cache
    lock.readLock().lock();
    if (cache.containsKey(key)) {
      T item = cache.get(key);
      lock.readLock().unlock();
      return item;
    }
    
    // Cache miss
    lock.readLock().unlock();

    // Load again
    lock.writeLock().lock();
    if (cache.containsKey(key)) {
      T item = cache.get(key);
      lock.writeLock().unlock();
      return item;
    }

    try {
      T value = valueLoader.getValue(key);
      cache.put(key, value);
      return value;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * The loaders call the superclass implementations through the outer class's super, which
   * bypasses the caching overrides above and so avoids endless recursion on a miss.
   */
  private final ValueLoader<String, String> aliasLoader = new ValueLoader<String, String>() {
    @Override
    public String getValue(String identifier) throws MetadataProviderException {
      return AliasLoadingCachingMetadataManager.super.getEntityIdForAlias(identifier);
    }
  };

  private final ValueLoader<EntityDescriptor, String> entityLoader = new ValueLoader<EntityDescriptor, String>() {
    @Override
    public EntityDescriptor getValue(String identifier) throws MetadataProviderException {
      return AliasLoadingCachingMetadataManager.super.getEntityDescriptor(identifier);
    }
  };

  private final ValueLoader<EntityDescriptor, byte[]> entityHashLoader = new ValueLoader<EntityDescriptor, byte[]>() {
    @Override
    public EntityDescriptor getValue(byte[] identifier) throws MetadataProviderException {
      return AliasLoadingCachingMetadataManager.super.getEntityDescriptor(identifier);
    }
  };

  private final ValueLoader<ExtendedMetadata, String> extendedLoader = new ValueLoader<ExtendedMetadata, String>() {
    @Override
    public ExtendedMetadata getValue(String identifier) throws MetadataProviderException {
      return AliasLoadingCachingMetadataManager.super.getExtendedMetadata(identifier);
    }
  };

  /**
   * Loads one value of type T for a key of type U on a cache miss.
   */
  private interface ValueLoader<T, U> {
    T getValue(U identifier) throws MetadataProviderException;
  }
  
  public ParserPool getParserPool() {
    return parserPool;
  }

  public void setParserPool(ParserPool parserPool) {
    this.parserPool = parserPool;
  }
  
  public boolean isRefreshRequired() {
    return true;
  }

  /**
   * Read under the read lock, so a caller blocks while refreshMetadata holds the write lock.
   */
  public String getDefaultIDP() throws MetadataProviderException {
    try {
      lock.readLock().lock();
      return defaultIDP;
    } finally {
      lock.readLock().unlock();
    }
  }

  public void setDefaultIDP(String defaultIDP) {
    this.defaultIDP = defaultIDP;
  }

}
