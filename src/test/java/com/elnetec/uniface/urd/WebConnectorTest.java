/*
 * Runs WRDServlet and SRDServlet in an embedded Jetty against an in-process AppServer and checks
 * them through real HTTP requests. start mounts each servlet on its own path with its own init
 * parameters: working middleware, a port nothing listens on, an encoded middleware setting, test
 * mode, a bad timeout, and session, authorization and URL variants. call sends a request through
 * HttpURLConnection with redirects off, and Reply keeps the status, body and connection so tests
 * can read headers and cookies. Every test shares the one Jetty and AppServer, created before the
 * class and stopped after it.
 */
package com.elnetec.uniface.urd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;
import com.elnetec.uniface.utils.MIMEParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The servlets in an embedded Jetty, the stand-in application server started in-process. */
public class WebConnectorTest {

    private static AppServer appServer;
    private static Server jetty;
    private static String base;
    /**
     * Kept so a test can ask whether this servlet became unavailable after its request.
     */
    private static ServletHolder badTimeout;

    /**
     * settings are read as name and value pairs, so their count must be even.
     */
    private static ServletHolder add(ServletContextHandler context, Class<? extends javax.servlet.Servlet> servlet,
            String path, String... settings) {
        ServletHolder holder = new ServletHolder(servlet);
        for (int i = 0; i < settings.length; i += 2) {
            holder.setInitParameter(settings[i], settings[i + 1]);
        }
        context.addServlet(holder, path);
        return holder;
    }

    @BeforeClass
    public static void start() throws Exception {
        appServer = new AppServer(0, 0, null);
        // The app server's address as a "UV8:" middleware setting with user "user" and password
        // "pass".
        String middleware = "UV8:TCP:localhost+" + appServer.getPort() + "|user|pass|";
        int closedPort;
        // The port is released before use, so nothing listens on it and the /down and /srddown
        // servlets fail to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        String down = "UV8:TCP:localhost+" + closedPort + "|user|pass|";
        String resources = Files.createTempDirectory("resources").toString();
        File errors = Files.createTempDirectory("errors").toFile();
        // An error_en folder with err300.htm; the failure test shows its $urderror$ placeholder
        // filled with the error text.
        new File(errors, "error_en").mkdir();
        Files.write(new File(errors, "error_en/err300.htm").toPath(),
            "<p>Custom: $urderror$</p>".getBytes(StandardCharsets.UTF_8));
        // substring(4) drops "UV8:", the rest is Base64-encoded and each byte XORed with 0x04;
        // /enc gets it wrapped as "UV8:(...)", and its test shows the setting still reaches the
        // app server.
        byte[] encoded = Base64.getEncoder().encode(middleware.substring(4).getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] ^= 0x04;
        }

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase("src/main/webapp");
        // TESTABLE enables the WRD_Version page, and MAXFILEUPLOADS 2 caps how many uploaded files
        // reach the page.
        add(context, WRDServlet.class, "/wrd/*", "MIDDLEWARE", middleware, "TESTABLE", "true",
            "MAXFILEUPLOADS", "2", "RESOURCEDIR", resources);
        add(context, WRDServlet.class, "/nosession/*", "MIDDLEWARE", middleware, "SESSIONCOOKIE", "false",
            "RESOURCEDIR", resources);
        add(context, WRDServlet.class, "/dynamic/*", "MIDDLEWARE", middleware, "SESSIONCOOKIE", "dynamic",
            "RESOURCEDIR", resources);
        add(context, WRDServlet.class, "/auth/*", "MIDDLEWARE", middleware, "AUTHORIZATION", "Shop",
            "RESOURCEDIR", resources);
        add(context, WRDServlet.class, "/webapp/*", "MIDDLEWARE", middleware, "WEBAPPURL", "/shop",
            "RESOURCEDIR", resources);
        add(context, WRDServlet.class, "/down/*", "MIDDLEWARE", down, "ERRORDIR", errors.toString(),
            "RESOURCEDIR", resources);
        add(context, WRDServlet.class, "/enc/*", "MIDDLEWARE", "UV8:(" + new String(encoded, StandardCharsets.US_ASCII)
            + ")", "USERUNPREFIX", "false", "RESOURCEDIR", resources);
        add(context, WRDServlet.class, "/test/*", "MIDDLEWARE", "TEST:", "RESOURCEDIR", resources);
        // "abc" is not a number, so this servlet's setup must fail.
        badTimeout = add(context, WRDServlet.class, "/badtimeout/*", "MIDDLEWARE", middleware, "ASVTIMEOUT", "abc",
            "RESOURCEDIR", resources);
        add(context, SRDServlet.class, "/srd/*", "MIDDLEWARE", middleware);
        add(context, SRDServlet.class, "/srddown/*", "MIDDLEWARE", down);
        jetty = new Server();
        HttpConfiguration http = new HttpConfiguration();
        // Jetty decodes form bodies only for POST here, so the PUT test shows the servlet reads a
        // PUT body's fields itself.
        http.setFormEncodedMethods("POST");
        jetty.addConnector(new ServerConnector(jetty, new HttpConnectionFactory(http)));
        jetty.setHandler(context);
        jetty.start();
        // The connector was given no port, so the real one is known only after start and base is
        // built afterwards.
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        appServer.close();
    }

    /**
     * Keeps the connection itself so headers can still be read after the body is consumed.
     */
    private static class Reply {
        int status;
        String body;
        HttpURLConnection con;

        String header(String name) {
            return con.getHeaderField(name);
        }

        /** The value of the named cookie that the reply sets, or null. */
        String cookie(String name) {
            // Index 0 of the header fields is the status line, whose key is null, so the scan
            // starts at 1 and stops at the first null key.
            for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
                String value = con.getHeaderField(i);
                if (con.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie") && value.startsWith(name + "=")) {
                    // For "JSESSIONID=abc.node0;Path=/" and name JSESSIONID this returns
                    // "abc.node0".
                    return value.substring(name.length() + 1).split(";")[0];
                }
            }
            return null;
        }
    }

    private static Reply call(String method, String path, String contentType, byte[] body, String... headers)
            throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed so tests can see 302 and the Location header.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        Reply reply = new Reply();
        reply.con = con;
        reply.status = con.getResponseCode();
        // For statuses of 400 and above getInputStream throws, so the error stream is read, and it
        // may be null when there is no body.
        InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            for (int b; (b = in.read()) >= 0;) {
                bytes.write(b);
            }
        }
        // Decoded as UTF-8 whatever charset the reply names.
        reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply get(String path, String... headers) throws Exception {
        return call("GET", path, null, null, headers);
    }

    /**
     * Each part is {name, value}, or {name, value, filename} for a file, which adds a filename and
     * a text/plain Content-Type; the boundary XyZ matches MULTIPART.
     */
    private static byte[] multipart(String[]... parts) {
        StringBuilder body = new StringBuilder();
        for (String[] part : parts) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(part[0]).append('"');
            if (part.length > 2) {
                body.append("; filename=\"").append(part[2]).append("\"\r\nContent-Type: text/plain");
            }
            body.append("\r\n\r\n").append(part[1]).append("\r\n");
        }
        return body.append("--XyZ--\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static final String MULTIPART = "multipart/form-data; boundary=XyZ";

    @Test
    public void aServerPageIsActivatedWithItsQuery() throws Exception {
        // The page echoes its own name in an h1 and each query parameter as a list item.
        Reply page = get("/wrd/run/orders.show?a=1");
        assertEquals(200, page.status);
        assertTrue(page.header("Content-Type").startsWith("text/html"));
        assertTrue(page.body.contains("<h1>orders.show</h1>"));
        assertTrue(page.body.contains("<li>a = 1</li>"));

        // set_status and set_header ask the page to set the reply's status and a header.
        Reply created = get("/wrd/run/orders.add?set_status=201&set_header=X-Order:42");
        assertEquals(201, created.status);
        assertEquals("42", created.header("X-Order"));
        // A status of -404 with a reason still gives a 404 reply.
        assertEquals(404, get("/wrd/run/orders.add?set_status=-404&set_reason=Gone").status);
    }

    @Test
    public void postedFormsUploadsPutAndDeleteReachThePage() throws Exception {
        Reply form = call("POST", "/wrd/run/orders.save", "application/x-www-form-urlencoded",
            "name=Ann&qty=3".getBytes(StandardCharsets.UTF_8));
        assertTrue(form.body.contains("<li>name = Ann</li>"));
        assertTrue(form.body.contains("<li>qty = 3</li>"));

        Reply upload = call("POST", "/wrd/run/files.put", MULTIPART,
            multipart(new String[] { "note", "hi" }, new String[] { "f1", "hello", "a.txt" },
                new String[] { "f2", "second file", "b.txt" }));
        assertTrue(upload.body.contains("<li>note = hi</li>"));
        // "hello" is 5 bytes and "second file" 11.
        assertTrue(upload.body.contains("<li>f1: 5 bytes of"));
        assertTrue(upload.body.contains("<li>f2: 11 bytes of"));
        // Three files with MAXFILEUPLOADS 2: the first two arrive and f3 is not seen at all.
        Reply tooMany = call("POST", "/wrd/run/files.put", MULTIPART,
            multipart(new String[] { "f1", "one", "a.txt" }, new String[] { "f2", "two", "b.txt" },
                new String[] { "f3", "three", "c.txt" }));
        assertTrue(tooMany.body.contains("<li>f2: 3 bytes of"));
        assertFalse(tooMany.body.contains("f3"));

        Reply put = call("PUT", "/wrd/run/docs.put?x=9", "application/x-www-form-urlencoded",
            "k=1&m=2".getBytes(StandardCharsets.UTF_8));
        // For PUT, query parameters appear with a "querystring." prefix while body fields appear
        // plain.
        assertTrue(put.body.contains("<li>querystring.x = 9</li>"));
        assertTrue(put.body.contains("<li>k = 1</li>"));
        assertTrue(put.body.contains("<li>m = 2</li>"));
        assertTrue(call("DELETE", "/wrd/run/item.remove?id=7", null, null).body.contains("<li>id = 7</li>"));
    }

    @Test
    public void cookiesTravelBothWays() throws Exception {
        // A cookie value of "ENC#2:" plus Base64 of UTF-8 bytes reaches the page decoded as
        // "héllo".
        String encoded = "ENC#2:" + Base64.getEncoder().encodeToString("h\u00e9llo".getBytes(StandardCharsets.UTF_8));
        Reply page = get("/wrd/run/c.show?set_cookie=flavour:choc", "Cookie", "plain=abc; enc=" + encoded);
        assertTrue(page.body.contains("<li>plain = abc</li>"));
        assertTrue(page.body.contains("<li>enc = h\u00e9llo</li>"));
        // set_cookie name:value comes back as a Set-Cookie for flavour with value choc.
        assertEquals("choc", page.cookie("flavour"));
    }

    @Test
    public void theSessionComesFromTheCookieOrTheQueryAndFollowsTheActionSet() throws Exception {
        Reply noSession = get("/nosession/run/p.show");
        assertFalse(noSession.body.contains("SESSION = "));
        assertTrue(noSession.body.contains("<li>SESSIONCOOKIE = false</li>"));
        // With a dynamic session cookie and no session yet, the reply redirects to the same URL
        // with "&USESSION=" appended.
        Reply redirect = get("/dynamic/run/p.show?a=1");
        assertEquals(302, redirect.status);
        assertTrue(redirect.header("Location").endsWith("/dynamic/run/p.show?a=1&USESSION="));
        // A USESSION in the query becomes the session and the page is told no cookie is used.
        Reply byQuery = get("/dynamic/run/p.show?USESSION=abc");
        assertTrue(byQuery.body.contains("<li>SESSION = abc</li>"));
        assertTrue(byQuery.body.contains("<li>SESSIONCOOKIE = false</li>"));

        // The first request creates a session holding color=blue and returns its JSESSIONID
        // cookie.
        String session = get("/wrd/run/a.first?set_attribute=color:blue").cookie("JSESSIONID");
        // RENEW runs next.refresh, passes the old session ID as invalidated with the attributes
        // carried over, and sets a new cookie.
        Reply renewed = get("/wrd/run/a.second?set_session=RENEW&activate=next.refresh", "Cookie", "JSESSIONID=" + session);
        assertTrue(renewed.body.contains("<h1>next.refresh</h1>"));
        // the cookie holds the session ID with the node name after a dot
        assertTrue(renewed.body.contains("<li>INVALIDATEDSESSION = " + session.substring(0, session.indexOf('.')) + "</li>"));
        assertTrue(renewed.body.contains("<li>SESSIONATTRIBUTES.color = blue</li>"));
        String newSession = renewed.cookie("JSESSIONID");
        assertNotEquals(session, newSession);

        // CLOSE ends the session, so the activated page sees none.
        Reply closed = get("/wrd/run/a.third?set_session=CLOSE&activate=last.show", "Cookie", "JSESSIONID=" + newSession);
        assertTrue(closed.body.contains("<h1>last.show</h1>"));
        assertFalse(closed.body.contains("SESSION = "));
    }

    @Test
    public void pathsWithoutTheRunPrefixAreRedirected() throws Exception {
        // A path missing /run is redirected with /run inserted, and WEBAPPURL "/shop" is put in
        // front; /enc, whose USERUNPREFIX is false, is redirected the other way, with /run
        // removed.
        assertEquals(base + "/wrd/run/page.op?x=1", get("/wrd/page.op?x=1").header("Location"));
        assertEquals(base + "/shop/webapp/run/page.op", get("/webapp/page.op").header("Location"));
        Reply noPrefix = get("/enc/run/page.op");
        assertEquals(302, noPrefix.status);
        assertTrue(noPrefix.header("Location").endsWith("/enc/page.op"));
        // A bare servlet path with no page is a 400.
        assertEquals(400, get("/wrd").status);
    }

    @Test
    public void resourcesAndBinaryOutputAreSent() throws Exception {
        // The page names a resource URL, which can be fetched once; a second fetch is a 404.
        assertTrue(get("/wrd/run/r.show?resource=report.txt").body.contains("_GET_RESOURCE_?name=report.txt"));
        Reply resource = get("/wrd/run/_GET_RESOURCE_?name=report.txt");
        assertEquals(200, resource.status);
        assertEquals("text/plain", resource.header("Content-Type"));
        assertEquals("Resource report.txt of r", resource.body);
        assertEquals(404, get("/wrd/run/_GET_RESOURCE_?name=report.txt").status);

        // set_content sets the reply type, and data is sent back as the body unchanged.
        Reply binary = get("/wrd/run/bin.get?set_content=application/octet-stream&data=BYTES");
        assertEquals("application/octet-stream", binary.header("Content-Type"));
        assertEquals("BYTES", binary.body);
    }

    @Test
    public void failuresGiveTheErrorPageAndAuthorizationAsksForCredentials() throws Exception {
        // /down cannot reach its middleware, so the err300 template from ERRORDIR is filled with
        // the connection error.
        Reply error = get("/down/run/x.show");
        assertTrue(error.body.startsWith("<p>Custom: Middleware : UV8<br />"));
        assertTrue(error.body.contains("Cannot connect to the UNIFACE process on the remote address/port."));

        Reply challenge = get("/auth/run/x.show");
        // Without credentials the reply is 401 with a basic challenge for realm "Shop".
        assertEquals(401, challenge.status);
        assertEquals("basic realm=\"Shop\"", challenge.header("www-authenticate"));
        String credentials = Base64.getEncoder().encodeToString("ann:pw".getBytes(StandardCharsets.US_ASCII));
        Reply page = get("/auth/run/x.show", "Authorization", "Basic " + credentials);
        assertEquals(200, page.status);
        // The page receives the Base64 credentials as AUTHORIZATION.
        assertTrue(page.body.contains("<li>AUTHORIZATION = " + credentials + "</li>"));
    }

    @Test
    public void testModeAnswersWithTheBuildPage() throws Exception {
        // Under TESTABLE, WRD_Version answers with the build page, without the request context
        // that the "TEST:" middleware on /test adds.
        Reply version = get("/wrd/run/WRD_Version");
        assertTrue(version.body.contains("UNIFACE Test Middleware response"));
        assertTrue(version.body.contains("WRD version:"));
        assertFalse(version.body.contains("Web Server Context"));
        assertTrue(get("/test/run/x.show?a=1").body.contains("Web Server Context"));
    }

    @Test
    public void settingsAreDecodedAndChecked() throws Exception {
        // /enc needs no /run prefix, and its decoded middleware still reaches the app server.
        assertTrue(get("/enc/x.show").body.contains("<h1>x.show</h1>"));
        get("/badtimeout/run/x.show");
        assertFalse(badTimeout.isAvailable());
        assertEquals("The value of setting ASVTIMEOUT is not a valid number.",
            badTimeout.getUnavailableException().getMessage());
    }

    @Test
    public void wsdlAndSchemaAreServedWithTheLocation() throws Exception {
        // The WSDL's soap:address is set to the request's base plus "/srd".
        Reply wsdl = get("/srd/Hello?wsdl");
        assertEquals(200, wsdl.status);
        assertTrue(wsdl.body.contains("<soap:address location=\"" + base + "/srd\"/>"));
        assertTrue(get("/srd/hello.xsd").body.contains("HelloResponse"));
        // An unknown service is a 404, a query other than wsdl a 400, and a file other than a
        // schema a 400.
        assertEquals(404, get("/srd/Nope?wsdl").status);
        assertEquals(400, get("/srd/Hello?other").status);
        assertEquals(400, get("/srd/x.txt").status);
    }

    @Test
    public void soapRequestsAreForwardedAndFailuresAnsweredWithAFault() throws Exception {
        byte[] hello = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Hello><name>Ann</name></Hello></soap:Body></soap:Envelope>"
            .getBytes(StandardCharsets.UTF_8);
        Reply reply = call("POST", "/srd/Hello", "text/xml", hello);
        assertEquals(200, reply.status);
        assertTrue(reply.body.contains("<HelloResponse><result>Ann</result></HelloResponse>"));
        // A fault element in the middleware's reply becomes a 500 carrying its text as
        // faultstring.
        Reply fault = call("POST", "/srd/Hello", "application/soap+xml",
            "<Envelope><Body><fault>bad</fault></Body></Envelope>".getBytes(StandardCharsets.UTF_8));
        assertEquals(500, fault.status);
        assertTrue(fault.body.contains("<faultstring>bad</faultstring>"));
        // The same envelope sent as text/plain is refused with 400.
        assertEquals(400, call("POST", "/srd/Hello", "text/plain", hello).status);
        // getMIMEType drops the charset parameter before matching.
        assertEquals(MIMEParser.MIME_SOAP_XML, MIMEParser.getMIMEType("application/soap+xml; charset=utf-8"));
        // With no middleware to reach, the reply is a 500 with a SOAP fault.
        Reply down = call("POST", "/srddown/Hello", "text/xml", hello);
        assertEquals(500, down.status);
        assertTrue(down.body.contains("<soapenv:Fault>"));
    }
}
