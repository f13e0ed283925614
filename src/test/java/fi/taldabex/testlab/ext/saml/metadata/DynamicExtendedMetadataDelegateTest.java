/*
 * Checks that DynamicExtendedMetadataDelegate hides SP roles when marked remote, even if the file
 * holds an SP entity. It also checks that the same file read as local returns the SP role, and
 * that a remote file still returns its IDP role. Delegates wrap FilesystemMetadataProvider over
 * the example files.
 */
package fi.taldabex.testlab.ext.saml.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;

public class DynamicExtendedMetadataDelegateTest {

  @BeforeClass
  public static void bootstrap() throws Exception {
    // Reusing this bootstrap also fills the shared parserPool that delegate needs.
    AliasLoadingCachingMetadataManagerTest.bootstrap();
  }

  /**
   * setLocal must come before initialize so that the delegate is built with the intended side.
   */
  static DynamicExtendedMetadataDelegate delegate(String file, boolean local) throws Exception {
    FilesystemMetadataProvider provider = new FilesystemMetadataProvider(new File(file));
    provider.setParserPool(AliasLoadingCachingMetadataManagerTest.parserPool);
    DynamicExtendedMetadataDelegate delegate = new DynamicExtendedMetadataDelegate(provider);
    delegate.setLocal(local);
    delegate.initialize();
    return delegate;
  }

  @Test
  public void hidesSpRolesOfRemoteMetadataOnly() throws Exception {
    String sp = "https://sp.example.org/alpha";
    // The local SP file is read as remote here, so both role lookups must return null.
    DynamicExtendedMetadataDelegate remote = delegate("example/local/alpha.xml", false);
    assertNull(remote.getRole(sp, SPSSODescriptor.DEFAULT_ELEMENT_NAME));
    assertNull(remote.getRole(sp, SPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS));

    DynamicExtendedMetadataDelegate local = delegate("example/local/alpha.xml", true);
    // Read as local, the same SP entity yields exactly one SP role.
    assertEquals(1, local.getRole(sp, SPSSODescriptor.DEFAULT_ELEMENT_NAME).size());
    assertNotNull(local.getRole(sp, SPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS));

    String idp = "https://idp.example.org/alpha";
    DynamicExtendedMetadataDelegate remoteIdp = delegate("example/remote/alpha.xml", false);
    assertEquals(1, remoteIdp.getRole(idp, IDPSSODescriptor.DEFAULT_ELEMENT_NAME).size());
    assertNotNull(remoteIdp.getRole(idp, IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS));
  }

}
