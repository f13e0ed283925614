/*
 * Logs, at debug level, which user and identity provider a logout is for, and then hands over to
 * the standard security-context logout. The identity provider comes from the issuer of the SAML
 * authentication assertion and the user from the credential's NameID.
 */
package fi.taldabex.testlab.ext.saml.logout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

public class TestlabLogoutHandler extends SecurityContextLogoutHandler {
  
  protected Logger log = LoggerFactory.getLogger(getClass());
  
  public TestlabLogoutHandler() {
    super();
  }

  @Override
  public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
    if (authentication != null) {
      String idp = null;
      String userId = null;
      // The credentials are read as a SAMLCredential, and any missing piece along the way (no
      // credential, no assertion, no issuer, no NameID) leaves idp or userId null.
      SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
      if (credential != null) {
        Assertion assertion = credential.getAuthenticationAssertion();
        if (assertion != null) {
          Issuer issuer = assertion.getIssuer();
          if (issuer != null) {
            idp = issuer.getValue();
          }
        }
        NameID nameID = credential.getNameID();
        if (nameID != null) {
          userId = nameID.getValue();
        }
      }
      
      // The log line is written only when both the issuer and the user id were found.
      if (idp != null && userId != null) {
        if (log.isDebugEnabled()) {
            log.debug("Logging out user {} with idp {}", userId, idp);
        }
      }
    }
    
    // Reached in every case, including a null authentication, so the parent's logout never depends
    // on the SAML details above.
    super.logout(request, response, authentication);
  }
  
}
