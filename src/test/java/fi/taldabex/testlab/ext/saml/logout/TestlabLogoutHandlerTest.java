/*
 * Checks that TestlabLogoutHandler writes one debug line with the SAML user and issuer, then
 * clears the security context and invalidates the session. It also checks that a null
 * authentication still clears the context. The handler's logger is swapped for a dynamic proxy
 * that records the arguments of each debug call.
 */
package fi.taldabex.testlab.ext.saml.logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.Configuration;
import org.slf4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.SAMLCredential;

public class TestlabLogoutHandlerTest {

  @BeforeClass
  public static void bootstrap() throws Exception {
    DefaultBootstrap.bootstrap();
  }

  /**
   * The builder comes from the registry that DefaultBootstrap fills, so this works only after
   * bootstrap. The unchecked cast trusts the caller, for example NameID.DEFAULT_ELEMENT_NAME
   * assigned to a NameID.
   */
  @SuppressWarnings("unchecked")
  static <T extends SAMLObject> T build(QName name) {
    return ((SAMLObjectBuilder<T>) Configuration.getBuilderFactory().getBuilder(name)).buildObject();
  }

  @Test
  public void logsTheSamlUserThenClearsTheContextAndSession() throws Exception {
    NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
    nameID.setValue("user1");
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue("https://idp.example.org/alpha");
    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setIssuer(issuer);
    // The arguments are the name id, the assertion, the remote entity id (the issuer value) and
    // the local entity id.
    SAMLCredential credential = new SAMLCredential(nameID, assertion, issuer.getValue(), "https://sp.example.org/alpha");
    // The credential is stored as the token's credentials. The principal is also "user1".
    Authentication authentication = new UsernamePasswordAuthenticationToken("user1", credential);

    final List<String> debug = new ArrayList<String>();
    TestlabLogoutHandler handler = new TestlabLogoutHandler();
    // isDebugEnabled answers true so that guarded debug calls run. Each debug call is recorded as
    // Arrays.toString of its arguments, so a format with two arguments becomes "[format, arg1,
    // arg2]". Every other method returns null.
    handler.log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("debug")) {
              debug.add(Arrays.toString(args));
            }
            return method.getName().equals("isDebugEnabled") ? Boolean.TRUE : null;
          }
        });
    MockHttpServletRequest request = new MockHttpServletRequest();
    MockHttpSession session = new MockHttpSession();
    request.setSession(session);
    SecurityContextHolder.getContext().setAuthentication(authentication);

    handler.logout(request, new MockHttpServletResponse(), authentication);

    // Exactly one debug call is expected. Its user is the name id value and its idp is the issuer
    // value.
    assertEquals(Arrays.asList("[Logging out user {} with idp {}, user1, https://idp.example.org/alpha]"), debug);
    assertNull(SecurityContextHolder.getContext().getAuthentication());
    assertTrue(session.isInvalid());

    // The second call has no authentication and a request with no session set, yet the context
    // must still be cleared.
    SecurityContextHolder.getContext().setAuthentication(authentication);
    handler.logout(new MockHttpServletRequest(), new MockHttpServletResponse(), null);
    assertNull(SecurityContextHolder.getContext().getAuthentication());
  }

}
