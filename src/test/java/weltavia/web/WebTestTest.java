package weltavia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import myspeedserver.rta.AgentTest;
import weltavia.Services;

public class WebTestTest {
    private static final byte[] PAGE = "<html><body>A page for the web test.</body></html>\n".getBytes(StandardCharsets.UTF_8);
    /**
     * The exact Authorization value the handler accepts for /private.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes());

    private static HttpServer http;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port; backlog 0 takes the system default.
        http = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    @Test
    public void pageIsFetchedAndAMissingPageFails404() throws Exception {
        // a thread of its own: the common pool may have a single thread, busy with other tests
        CompletableFuture<String> missing = CompletableFuture.supplyAsync(() -> run(http, "url=/missing"),
                r -> new Thread(r).start());
        // With count=2 every run makes two tests, hence the count of 2 below.
        String page = run(http, "url=/page");

        assertEquals(0, Services.number(page, "web.failure"), 0);
        assertEquals(PAGE.length, Services.number(page, "web.pagesize"), 0);
        assertEquals(page, 2, count(page, "&ttype=2&loss=0&"));
        assertEquals(404, Services.number(missing.get(), "web.failure"), 0);
    }

    @Test
    public void httpsTrustsASelfSignedCertificate() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        serve(https);
        try {
            String out = run(https, "url=/page", "https=yes");

            assertEquals(0, Services.number(out, "web.failure"), 0);
            assertEquals(out, 2, count(out, "&ttype=2&loss=0&"));

            // run in this JVM, the plug-in leaves every other https connection checking certificates
            Hashtable<String, String> options = new Hashtable<String, String>();
            for (String pair : new String[] {"host=127.0.0.1", "port=" + https.getAddress().getPort(), "url=/page",
                    "https=yes", "count=1", "interval=1000"}) {
                // Each pair is split at its first '='.
                options.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            WebTest plugin = new WebTest(options, new AgentTest("1", 1));
            plugin.runTest();
            // getResults has no "RESULTS " prefix, so one is added for Services.field.
            assertEquals("0", Services.field("RESULTS " + plugin.getResults(), "RESULTS ", "web.failure"));
            URL page = new URL("https://127.0.0.1:" + https.getAddress().getPort() + "/page");
            // A plain HttpsURLConnection must still reject the self-signed certificate.
            assertThrows(SSLHandshakeException.class, () -> ((HttpsURLConnection) page.openConnection()).getResponseCode());
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void aServerThatNeverAnswersTimesOutAndABodyCutShortFails() throws Exception {
        // The socket never accepts or answers, so with timeout=1000 under interval=4000 the fetch
        // times out, as failure 2.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            String out = Services.agent("weltavia.web.WebTest", "host=127.0.0.1", "port=" + silent.getLocalPort(),
                    "count=1", "interval=4000", "timeout=1000");

            assertEquals(out, 2, Services.number(out, "web.failure"), 0);
        }
        // A body that ends early must give failure 8.
        String out = run(http, "url=/broken");

        assertEquals(out, 8, Services.number(out, "web.failure"), 0);
    }

    @Test
    public void usercodeAndPasswordReachTheServerAsBasicAuthorization() throws Exception {
        String out = run(http, "url=/private", "usercode=tester", "password=secret");

        assertEquals(0, Services.number(out, "web.failure"), 0);
    }

    @Test
    public void cookiesOfTheHeadRequestGoBackWithTheGet() throws Exception {
        String out = run(http, "url=/cookies");

        assertEquals(0, Services.number(out, "web.failure"), 0);
    }

    @Test
    public void checkWithNothingListeningGivesResult1() throws Exception {
        String out = Services.agent("weltavia.web.WebTest", "host=127.0.0.1", "port=" + Services.freePort(),
                "check=yes", "count=2", "interval=1000");

        assertEquals(1, Services.number(out, "web.failure"), 0);
    }

    /**
     * /page for anyone, /private only with Basic tester:secret (401 without), /cookies sets two
     * cookies on HEAD and answers a GET that sends both back (400 without), /broken answers a GET
     * with 200 and drops the connection amid the body, 404 for the rest.
     */
    private static <S extends HttpServer> S serve(S server) {
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            boolean allowed = !path.equals("/private")
                    || BASIC.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (path.equals("/cookies") && head) {
                exchange.getResponseHeaders().add("Set-Cookie", "a=1; path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "b=2; path=/");
            }
            // String.valueOf turns a missing Cookie header into "null", so contains needs no null
            // check.
            String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            // A cookie counts only when a semicolon follows it in the Cookie header.
            boolean cookiesBack = !path.equals("/cookies") || head || cookies.contains("a=1;") && cookies.contains("b=2;");
            // 401 goes ahead of 400. Any other path, a HEAD of /broken too, gets 404.
            int code = !allowed ? 401 : !cookiesBack ? 400
                    : path.equals("/page") || path.equals("/private") || path.equals("/cookies") ? 200 : 404;
            byte[] body = code == 200 ? PAGE : ("error " + code).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/broken") && !head) {
                // Length 0 sends a chunked body. The exception then ends the exchange with no
                // final chunk, so the body is cut.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(PAGE);
                exchange.getResponseBody().flush();
                throw new IOException("the body is cut short");
            }
            // -1 means no body at all, as a HEAD response needs.
            exchange.sendResponseHeaders(code, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Closing the body stream ends the exchange.
                if (!head) out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A server context with a self-signed certificate for 127.0.0.1, made by keytool. */
    private static SSLContext selfSigned() throws Exception {
        File dir = Files.createTempDirectory("webtest").toFile();
        File store = new File(dir, "server.p12");
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit", "-noprompt")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        keytool.waitFor(60, TimeUnit.SECONDS);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        // The key is already in memory, so the files can go.
        store.delete();
        dir.delete();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random take the defaults; this context only presents a
        // certificate.
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static int count(String out, String text) {
        // Same count as in PingTestTest: "xAyA" split on "A" gives 2 matches.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    private static String run(HttpServer server, String... options) {
        List<String> args = new ArrayList<String>(Arrays.asList("weltavia.web.WebTest", "host=127.0.0.1",
                "port=" + server.getAddress().getPort(), "count=2", "interval=1000"));
        args.addAll(Arrays.asList(options));
        try {
            return Services.agent(args.toArray(new String[0]));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
