/*
 * Runs AliasLoadingCachingMetadataManager over temporary copies of example/local and
 * example/remote, where a file named alias.xml in each directory holds that alias's SP and IDP
 * entity respectively. Each test edits the copies, then calls start to build the manager. The
 * tests check which aliases load, properties overrides, HTTP-backed remote metadata, refreshing,
 * and lookups. The parser pool is static, built once after bootstrap and shared with
 * DynamicExtendedMetadataDelegateTest. The example paths are relative, so they resolve against the
 * working directory.
 */
package fi.taldabex.testlab.ext.saml.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.provider.FileBackedHTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AliasLoadingCachingMetadataManagerTest {

  /**
   * Entity ids in the example files are these prefixes plus the alias, for example SP + "alpha".
   */
  static final String SP = "https://sp.example.org/";
  static final String IDP = "https://idp.example.org/";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static StaticBasicParserPool parserPool;
  File local;
  File remote;
  /**
   * These are the defaults passed for the local side. The properties test checks that this object
   * itself stays unchanged.
   */
  ExtendedMetadata defaultsForLocals = new ExtendedMetadata();

  @BeforeClass
  public static void bootstrap() throws Exception {
    DefaultBootstrap.bootstrap();
    parserPool = new StaticBasicParserPool();
    parserPool.initialize();
  }

  /** Both directories start as copies of example/: aliases alpha and beta. */
  @Before
  public void copyExample() throws Exception {
    // Each test gets fresh folders, so edits never leak between tests.
    local = folder.newFolder("local");
    remote = folder.newFolder("remote");
    FileUtils.copyDirectory(new File("example/local"), local);
    FileUtils.copyDirectory(new File("example/remote"), remote);
  }

  /**
   * Builds the manager with an empty provider list, the local path, the remote path, the local
   * defaults and fresh remote defaults. The parser pool and key manager are set before
   * afterPropertiesSet.
   */
  AliasLoadingCachingMetadataManager start() throws Exception {
    AliasLoadingCachingMetadataManager manager = new AliasLoadingCachingMetadataManager(new ArrayList<MetadataProvider>(),
        local.getPath(), remote.getPath(), defaultsForLocals, new ExtendedMetadata());
    manager.setParserPool(parserPool);
    manager.setKeyManager(new EmptyKeyManager());
    manager.afterPropertiesSet();
    return manager;
  }

  /** The example's metadata of alpha, renamed to the given alias. */
  static String metadata(String dir, String alias) throws Exception {
    // replace rewrites every "alpha", so for "gamma" the entity ids become SP + "gamma" and IDP +
    // "gamma".
    return FileUtils.readFileToString(new File("example/" + dir + "/alpha.xml"), "UTF-8").replace("alpha", alias);
  }

  static void write(File dir, String name, String text) throws Exception {
    FileUtils.writeStringToFile(new File(dir, name), text, "UTF-8");
  }

  static HashSet<String> set(String... items) {
    return new HashSet<String>(Arrays.asList(items));
  }

  @Test
  public void loadsEachAliasWithARemoteSideAndSkipsTheOthers() throws Exception {
    // gamma has only a local file, so it is expected to be skipped.
    write(local, "gamma.xml", metadata("local", "gamma"));

    AliasLoadingCachingMetadataManager manager = start();

    assertEquals(SP + "alpha", manager.getEntityIdForAlias("alpha"));
    assertEquals(SP + "beta", manager.getEntityIdForAlias("beta"));
    assertNull(manager.getEntityIdForAlias("gamma"));
    assertEquals(set(IDP + "alpha", IDP + "beta"), manager.getIDPEntityNames());
    assertEquals(set(SP + "alpha", SP + "beta"), manager.getSPEntityNames());
    assertTrue(manager.getSPEntityNames().contains(manager.getHostedSPName()));
  }

  @Test
  public void propertiesFilesOverrideTheExtendedMetadataOfTheirSide() throws Exception {
    // The unknown key must be ignored rather than stop the load. Only remote beta gets "pkix", and
    // alpha keeps "metaiop".
    write(remote, "beta.properties", "securityProfile=pkix\nnoSuchProperty=ignored\n");

    AliasLoadingCachingMetadataManager manager = start();

    assertTrue(manager.getExtendedMetadata(SP + "beta").isSignMetadata());
    assertFalse(manager.getExtendedMetadata(SP + "alpha").isSignMetadata());
    // The per-alias overrides must not be written into the shared defaults object.
    assertFalse(defaultsForLocals.isSignMetadata());
    assertEquals("pkix", manager.getExtendedMetadata(IDP + "beta").getSecurityProfile());
    assertEquals("metaiop", manager.getExtendedMetadata(IDP + "alpha").getSecurityProfile());
  }

  @Test
  public void loadsRemoteMetadataOverHttpAndSkipsAnAliasWithABadDelay() throws Exception {
    final byte[] gamma = metadata("remote", "gamma").getBytes("UTF-8");
    // Port 0 lets the system choose a free port, which is read back for the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/gamma.xml", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, gamma.length);
        OutputStream body = exchange.getResponseBody();
        body.write(gamma);
        body.close();
      }
    });
    server.start();
    try {
      String url = "metadataURL=http://127.0.0.1:" + server.getAddress().getPort() + "/gamma.xml\n";
      write(local, "gamma.xml", metadata("local", "gamma"));
      // gamma's remote side comes from a metadataURL instead of a remote xml file. Here
      // http.soTimeout 3000 becomes a request timeout of 3000, and a metadataRefreshDelay of 600
      // becomes 600000L as the maximum refresh delay.
      write(remote, "gamma.properties", url + "http.soTimeout=3000\nmetadataRefreshDelay=600\n");
      write(local, "delta.xml", metadata("local", "delta"));
      // "soon" is not a number, so delta must be skipped while the other aliases still load.
      write(remote, "delta.properties", url + "metadataRefreshDelay=soon\n");

      AliasLoadingCachingMetadataManager manager = start();

      assertEquals(set(IDP + "alpha", IDP + "beta", IDP + "gamma"), manager.getIDPEntityNames());
      assertNull(manager.getEntityIdForAlias("delta"));
      // The HTTP-backed provider keeps its copy as alias_cached.xml in the remote directory.
      assertTrue(new File(remote, "gamma_cached.xml").exists());
      FileBackedHTTPMetadataProvider http = (FileBackedHTTPMetadataProvider)
          manager.getAvailableRemoteMetadataForAlias("gamma").getDelegate();
      assertEquals(3000, http.getRequestTimeout());
      assertEquals(600000L, http.getMaxRefreshDelay());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void refreshAddsRemovesAndRebuildsChangedAliases() throws Exception {
    write(local, "gamma.xml", metadata("local", "gamma"));
    AliasLoadingCachingMetadataManager manager = start();
    assertNull(manager.getEntityIdForAlias("gamma"));

    write(remote, "gamma.xml", metadata("remote", "gamma"));
    new File(remote, "beta.xml").delete();
    File alpha = new File(local, "alpha.xml");
    long before = alpha.lastModified();
    write(local, "alpha.xml", metadata("local", "alpha2"));
    // Moving the modification time 10 seconds past the old one makes the rewrite show up even on
    // file systems with coarse timestamps.
    alpha.setLastModified(before + 10000);

    // Changes stay invisible until refreshMetadata runs.
    assertEquals(SP + "alpha", manager.getEntityIdForAlias("alpha"));
    assertNull(manager.getEntityIdForAlias("gamma"));

    manager.refreshMetadata();

    // After the refresh, changed alpha is rebuilt, gamma now has both sides and is added, and beta
    // has lost its remote file and is removed.
    assertEquals(SP + "alpha2", manager.getEntityIdForAlias("alpha"));
    assertEquals(SP + "gamma", manager.getEntityIdForAlias("gamma"));
    assertNull(manager.getEntityIdForAlias("beta"));
    assertEquals(set(IDP + "alpha", IDP + "gamma"), manager.getIDPEntityNames());
  }

  @Test
  public void findsDelegatesAndEntitiesByIdAliasAndHash() throws Exception {
    AliasLoadingCachingMetadataManager manager = start();

    // A lookup by IDP entity id yields the remote delegate that carries its alias.
    DynamicExtendedMetadataDelegate byEntity = manager.getDynamicMetadataForEntityID(IDP + "alpha");
    assertFalse(byEntity.isLocal());
    assertEquals("alpha", byEntity.getForAlias());
    assertNull(manager.getDynamicMetadataForEntityID(IDP + "unknown"));

    DynamicExtendedMetadataDelegate byAlias = manager.getAvailableRemoteMetadataForAlias("beta");
    assertFalse(byAlias.isLocal());
    assertEquals("beta", byAlias.getForAlias());
    assertNull(manager.getAvailableRemoteMetadataForAlias("unknown"));

    // Lookup by hash uses the SHA-1 digest of the entity id's UTF-8 bytes.
    byte[] hash = MessageDigest.getInstance("SHA-1").digest((IDP + "beta").getBytes("UTF-8"));
    assertEquals(IDP + "beta", manager.getEntityDescriptor(hash).getEntityID());
    assertNull(manager.getDefaultIDP());
  }

}
