/*
 * Wraps a metadata provider and records the alias it was built for and whether it holds local
 * metadata, so the metadata manager can find, replace and remove delegates per alias. For remote
 * delegates, both getRole methods answer queries for the SP SSO role with null and pass every
 * other role to the parent.
 */
package fi.taldabex.testlab.ext.saml.metadata;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

/**
 * An extended metadata delegate that remembers the alias it was loaded for
 * and whether it holds local metadata.
 * 
 * Also re-implements the getRole methods to hide SP roles of remote metadata.
 */
public class DynamicExtendedMetadataDelegate extends ExtendedMetadataDelegate {

  /**
   * Alias whose directory files created this delegate, used when matching delegates to an alias.
   */
  protected String forAlias;
  /**
   * Whether this delegate wraps local metadata. It defaults to false, so a delegate counts as
   * remote unless set otherwise.
   */
  protected boolean local = false;
  
  public DynamicExtendedMetadataDelegate(MetadataProvider delegate) {
    super(delegate);
  }

  public DynamicExtendedMetadataDelegate(MetadataProvider delegate, ExtendedMetadata defaultMetadata) {
    super(delegate, defaultMetadata);
  }

  public DynamicExtendedMetadataDelegate(MetadataProvider delegate, ExtendedMetadata defaultMetadata, Map<String, ExtendedMetadata> extendedMetadataMap) {
    super(delegate, defaultMetadata, extendedMetadataMap);
  }

  public DynamicExtendedMetadataDelegate(MetadataProvider delegate, Map<String, ExtendedMetadata> extendedMetadataMap) {
    super(delegate, extendedMetadataMap);
  }

  public String getForAlias() {
    return forAlias;
  }

  public void setForAlias(String forAlias) {
    this.forAlias = forAlias;
  }
  
  public boolean isLocal() {
    return local;
  }

  public void setLocal(boolean local) {
    this.local = local;
  }

  @Override
  public List<RoleDescriptor> getRole(String entityID, QName roleName) throws MetadataProviderException {
    // A remote delegate asked for SPSSODescriptor gets null, so a service-provider role inside
    // remote metadata is never returned from here. The same query on a local delegate, or an
    // identity-provider role query on a remote one, reaches the parent.
    if (!isLocal() && SPSSODescriptor.DEFAULT_ELEMENT_NAME.equals(roleName)) {
      return null;
    }
    return super.getRole(entityID, roleName);
  }

  @Override
  public RoleDescriptor getRole(String entityID, QName roleName, String supportedProtocol) throws MetadataProviderException {
    // Same rule for the lookup narrowed by protocol: a remote delegate returns null for the SP SSO
    // role whatever protocol is asked for.
    if (!isLocal() && SPSSODescriptor.DEFAULT_ELEMENT_NAME.equals(roleName)) {
      return null;
    }
    return super.getRole(entityID, roleName, supportedProtocol);
  }

}
