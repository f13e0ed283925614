/*
 * Bootstraps OpenSAML and builds an AliasLoadingCachingMetadataManager over a local and a remote
 * directory, taken from the first and second arguments. It then prints one line for each .xml file
 * in the local directory: the alias, the local and remote entity ids, and whether the local entity
 * signs its metadata. The parser pool and key manager are set on the manager before
 * afterPropertiesSet is called.
 */
package fi.taldabex.testlab.ext.saml.example;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;

import fi.taldabex.testlab.ext.saml.metadata.AliasLoadingCachingMetadataManager;
import fi.taldabex.testlab.ext.saml.metadata.DynamicExtendedMetadataDelegate;

/**
 * Does the host application's part and loads the metadata of two directories:
 * Example &lt;local directory&gt; &lt;remote directory&gt;
 */
public class Example {

  public static void main(String[] args) throws Exception {
    DefaultBootstrap.bootstrap();
    StaticBasicParserPool parserPool = new StaticBasicParserPool();
    // A StaticBasicParserPool must be initialized before it can hand out parsers.
    parserPool.initialize();

    AliasLoadingCachingMetadataManager manager = new AliasLoadingCachingMetadataManager(
        new ArrayList<MetadataProvider>(), args[0], args[1], new ExtendedMetadata(), new ExtendedMetadata());
    manager.setParserPool(parserPool);
    manager.setKeyManager(new EmptyKeyManager());
    manager.afterPropertiesSet();

    for (File localXml : FileUtils.listFiles(new File(args[0]), new SuffixFileFilter(".xml"), null)) {
      // The alias is the file name up to the first ".xml", so "alpha.xml" gives "alpha".
      String alias = localXml.getName().substring(0, localXml.getName().indexOf(".xml"));
      String localId = manager.getEntityIdForAlias(alias);
      DynamicExtendedMetadataDelegate remote = manager.getAvailableRemoteMetadataForAlias(alias);
      // The remote delegate is null when the alias has no remote side. Otherwise its metadata is
      // read as a single EntityDescriptor.
      String remoteId = remote == null ? null : ((EntityDescriptor) remote.getMetadata()).getEntityID();
      // The null check skips the extended metadata lookup for an alias that was not loaded, so
      // such an alias prints false.
      boolean signMetadata = localId != null && manager.getExtendedMetadata(localId).isSignMetadata();
      System.out.println(alias + ": local " + localId + ", remote " + remoteId + ", signMetadata " + signMetadata);
    }
    // The metadata providers' timers are not daemon threads.
    System.exit(0);
  }

}
