/*
 * Tests HfbHelper against an HTTP and an HTTPS server started once on loopback, and against files
 * in a temporary folder. Both servers share one handler, which records the Cookie header in
 * lastCookie and answers each path with the bytes stored in bodies, always labelled ISO-8859-1. A
 * test therefore registers its body in bodies before fetching it. lastCookie keeps only the latest
 * request's header.
 */
package com.lv2000.rep2excel.util.hfb;

import static com.lv2000.rep2excel.util.hfb.Hfb.LENGTH_OF_BYTE_BUFFER;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HfbHelperTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    static String lastCookie;
    static HttpServer http;
    static HttpsServer https;

    static final String LATIN1_PAGE = "<html><title>Grüße</title></html>";
    // "Hello</title>" runs across the first block boundary
    static final byte[] RULES_PAGE = (new String(new char[LENGTH_OF_BYTE_BUFFER - 20]).replace('\0', 'x')
            + "<head><title>Hello</title></head><end").getBytes();

    @BeforeClass
    public static void startServers() throws Exception {
        // keytool makes a self-signed RSA key pair for CN=localhost in a PKCS12 store, and the
        // exit code 0 confirms it was written before the store is loaded.
        File keyStoreFile = new File(tmp.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStoreFile), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are set, because this context serves the HTTPS server side alone.
        sslContext.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the OS pick a free port, which url reads back from the bound address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/", exchange -> {
                lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
                byte[] body = bodies.get(exchange.getRequestURI().getPath());
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
                // Passing body.length sends a fixed Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        // With ISO-8859-1, ü and ß take one byte each, matching the charset the handler declares.
        bodies.put("/latin1", LATIN1_PAGE.getBytes("ISO-8859-1"));
        bodies.put("/rules", RULES_PAGE);
    }

    @AfterClass
    public static void stopServers() {
        http.stop(0);
        https.stop(0);
    }

    static String url(HttpServer server, String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Hfb fetch(HttpServer server, String path) throws Throwable {
        // With a null base dir, the fetched pages stay in memory, as the null local path checked
        // in the first test shows.
        return HfbHelper.getHtmlFileBuffer(url(server, path), "sid=42", "html", null);
    }

    static void assertLatin1Page(Hfb hfb) throws Exception {
        assertEquals("ISO-8859-1", hfb.getCharsetString());
        assertEquals(LATIN1_PAGE, hfb.getString(0, hfb.getFileLength()));
        // "<html><title>" is 13 characters and 13 bytes in ISO-8859-1, so the encoded search
        // string must match at 13.
        assertEquals(13, hfb.indexOf("Grüße", 0));
    }

    @Test
    public void httpFetchSendsCookieAndDecodesByContentTypeCharset() throws Throwable {
        Hfb hfb = fetch(http, "/latin1");
        assertEquals("sid=42", lastCookie);
        assertNull(hfb.getLocalFilePath());
        assertLatin1Page(hfb);
    }

    @Test
    public void httpsFetchTrustsSelfSignedCertificateAlsoOnJava16() throws Throwable {
        assertLatin1Page(fetch(https, "/latin1"));
        String version = System.getProperty("java.version");
        // HfbHelper is made to see a 1.6 version string for the second fetch; finally restores the
        // real value for the later tests.
        System.setProperty("java.version", "1.6.0_45");
        try {
            assertLatin1Page(fetch(https, "/latin1"));
        } finally {
            System.setProperty("java.version", version);
        }
        // other https connections in the JVM still check certificates
        assertThrows(SSLHandshakeException.class, () -> new URL(url(https, "/latin1")).openStream());
    }

    @Test
    public void largePageGoesToTempFileInBaseDirOnlyWhenBaseDirIsGiven() throws Throwable {
        // 49 full blocks plus a 10-byte partial one, so the last byte read at 431 lies in the
        // short final block.
        byte[] body = new byte[49 * LENGTH_OF_BYTE_BUFFER + 10];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i % 251);
        }
        bodies.put("/large", body);

        Hfb hfb = HfbHelper.getHtmlFileBuffer(url(http, "/large"), null, "html", tmp.getRoot().getPath());
        File file = new File(hfb.getLocalFilePath());
        assertEquals(tmp.getRoot(), file.getParentFile());
        assertTrue(file.getName().endsWith(".html"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(body.length, hfb.getFileLength());
        assertEquals(body[body.length - 1], hfb.byteAt(body.length - 1));
        // The same large page fetched without a base dir stays in memory.
        assertNull(HfbHelper.getHtmlFileBuffer(url(http, "/large"), null, "html", null).getLocalFilePath());
    }

    @Test
    public void failedConnectionGivesExceptionWithItsStack() throws Throwable {
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // The port is bound and then closed, so nothing listens on it and the connect is refused.
        closed.close();
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        try {
            HfbHelper.getHtmlFileBuffer(url, null, "html", null);
            fail("connected to a closed port");
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof ConnectException);
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to open the connection. URL:" + url
                    + "  More info:java.net.ConnectException: "));
            // 9 is the length of ". Stack: ", and the text after it must be the first 1200
            // characters of the cause's error info.
            String stack = e.getMessage().substring(e.getMessage().indexOf(". Stack: ") + 9);
            assertEquals(1200, stack.length());
            assertTrue(HfbHelper.getErrorInfoFromException((Exception) e.getCause()).startsWith(stack));
        }
    }

    @Test
    public void compareAndSearchRulesHoldInMemoryAndOnDisk() throws Throwable {
        File file = tmp.newFile("rules.html");
        Files.write(file.toPath(), RULES_PAGE);
        // The same bytes read from disk, so the loop below runs identical checks on the memory
        // buffer and on the disk buffer.
        Hfb disk = HfbHelper.getHtmlFileBuffer(file.getPath());
        assertEquals(file.getPath(), disk.getLocalFilePath());

        for (Hfb hfb : Arrays.asList(fetch(http, "/rules"), disk)) {
            int hello = LENGTH_OF_BYTE_BUFFER - 7;
            int end = RULES_PAGE.length;
            assertEquals(end, hfb.getFileLength());
            assertEquals("Hello</title>", hfb.getString(hello, 13));
            assertEquals(hello - 7, hfb.indexOf("<title>", 0));
            // Starting one byte past the only "<title>" (at hello - 7) finds nothing.
            assertEquals(-1, hfb.indexOf("<title>", hello - 6));
            assertEquals(-1, hfb.indexOf("<TITLE>", 0));
            // "<title" sits at hello - 7, and its '>' at hello - 1.
            assertEquals(hello - 1, hfb.indexOf_return_at_tag_end("<title", 0));
            assertEquals(-1, hfb.indexOf_return_at_tag_end("<body", 0));
            // "<end" exists at end - 4, but no '>' follows it.
            assertEquals(-1, hfb.indexOf_return_at_tag_end("<end", 0));
            assertTrue(hfb.strEqualsIgnoreCase(hello, hello + 5, "HELLO"));
            // The end index is exclusive, so hello to hello + 4 is "Hell".
            assertFalse(hfb.strEqualsIgnoreCase(hello, hello + 4, "HELLO"));
            assertTrue(hfb.strEqualsIgnoreCase(StringInfo.bindStartAndLength(hello, 5), "hello"));
            // hello + 5 is LENGTH_OF_BYTE_BUFFER - 2, so this 8-byte case-insensitive compare
            // crosses the block boundary.
            assertTrue(hfb.strEqualsIgnoreCase(hello + 5, "</TITLE>"));
            // Five bytes from end - 4 would pass the end, so the result is false rather than an
            // exception.
            assertFalse(hfb.strEqualsIgnoreCase(end - 4, "<endx"));
            // -1 and end lie just outside the valid range 0 to end - 1.
            for (int outside : new int[] { -1, end }) {
                try {
                    hfb.byteAt(outside);
                    fail("byteAt(" + outside + ")");
                } catch (IndexOutOfBoundsException expected) {
                }
            }
            // For the disk buffer this closes the file handle, while the file itself stays, as 485
            // checks.
            hfb.clearDataBeforeRemoved();
        }
        assertTrue(file.exists());
        try {
            // A missing path surfaces as FileNotFoundException itself, not wrapped.
            HfbHelper.getHtmlFileBuffer(new File(tmp.getRoot(), "missing.html").getPath());
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Declares the same (ArrayList<byte[]>, int) constructor as HtmlFileBufferMem, so HfbHelper
     * can create it in its place.
     */
    public static class OtherMem extends HtmlFileBufferMem {
        public OtherMem(ArrayList<byte[]> dataList, int totalSize) {
            super(dataList, totalSize);
        }
    }

    @Test
    public void pluggedInMemoryBufferClassIsTheOneCreated() throws Throwable {
        HfbHelper.setClassHtmlFileBufferMem(OtherMem.class);
        try {
            assertTrue(fetch(http, "/latin1") instanceof OtherMem);
        } finally {
            // Set back to null in finally so OtherMem stays confined to this test even when the
            // assertion fails.
            HfbHelper.setClassHtmlFileBufferMem(null);
        }
    }
}
