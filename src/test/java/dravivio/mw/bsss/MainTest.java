/*
 * Exercises Main against an in-process HTTP server that answers every request with the current
 * value of body and records the request's query string, so each test can change the reply or check
 * what Main asked for. The server starts on a free port before each test, Main is built to point
 * at it, and the server is stopped afterwards.
 */
package dravivio.mw.bsss;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainTest {

    /**
     * The submain array holds two English entries in different case ("EN" and "en") and one French
     * entry, so the language filter should keep two of the three.
     */
    private static final String RECORD = "{\"payload\": {\"title\": \"Welcome\", \"description\": \"Greeting\","
            + " \"type\": \"label\", \"code\": \"0001\", \"submain\": ["
            + "{\"langCode\": \"EN\", \"text\": \"Welcome\"}, {\"langCode\": \"fr\", \"text\": \"Bienvenue\"},"
            + " {\"langCode\": \"en\", \"text\": \"Hello\"}]}}";

    private HttpServer server;
    /**
     * The handler reads this field on every request, so a test can swap the reply partway through.
     */
    private String body = RECORD;
    /**
     * Holds the raw query string of the latest request and stays null until one arrives.
     */
    private String query;
    private Main main;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/Language/rest/v1/language", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The query assertions show that Main's requests reach the context registered above.
        main = new Main("localhost", server.getAddress().getPort(), "Language/rest/v1");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void findCodeFillsTheRecordFromThePayload() {
        assertTrue(main.findCode("0001"));
        assertEquals("code=0001", query);
        assertEquals("Welcome", main.getTitle());
        assertEquals("Greeting", main.getDescription());
        assertEquals("label", main.getType());
        assertEquals("0001", main.getCode());
        assertEquals(3, main.asJson().getJSONArray("submain").length());
    }

    @Test
    public void findCodeWithLanguageKeepsOnlyThatLanguageIgnoringCase() {
        assertTrue(main.findCode("0001", "en"));
        assertEquals("code=0001&langCode=en", query);
        assertEquals("[{\"langCode\":\"EN\",\"text\":\"Welcome\"},{\"langCode\":\"en\",\"text\":\"Hello\"}]",
                main.asJson().getJSONArray("submain").toString());

        // An entry with no langCode does not match "en", so no entries are left and findCode
        // returns false.
        body = "{\"payload\": {\"submain\": [{\"text\": \"no language\"}]}}";
        assertFalse(main.findCode("0001", "en"));
    }

    @Test
    public void asJsonLeavesOutAnEmptySubmain() {
        assertEquals(Set.of("title", "description", "type", "code"), main.asJson().keySet());
    }

    @Test
    public void connectGivesThePayloadOrNullAndFindCodeFailsWithoutPayload() {
        String url = "http://localhost:" + server.getAddress().getPort() + "/Language/rest/v1/language";
        assertEquals("0001", main.connect(url).getString("code"));

        body = "not json";
        assertNull(main.connect(url));
        body = "{\"title\": \"Welcome\"}";
        assertFalse(main.findCode("0001"));

        // With the server down, connect yields null, yet findCode still returns true and the title
        // becomes empty.
        server.stop(0);
        assertNull(main.connect(url));
        assertTrue(main.findCode("0001"));
        assertEquals("", main.getTitle());
    }

    @Test
    public void populateKeepsFieldsThatAreMissingOrEmpty() {
        main.findCode("0001");
        // The empty title and empty submain leave the earlier values in place, and only the
        // non-empty type is replaced.
        main.populate(new JSONObject("{\"title\": \"\", \"type\": \"button\", \"submain\": []}"));
        assertEquals("Welcome", main.getTitle());
        assertEquals("Greeting", main.getDescription());
        assertEquals("button", main.getType());
        assertEquals(3, main.asJson().getJSONArray("submain").length());
    }

    @Test
    public void isJSONValidTakesObjectsAndArraysOnly() {
        assertTrue(main.isJSONValid("{\"a\": 1}"));
        assertTrue(main.isJSONValid("[1, 2]"));
        // Text that is neither a JSON object nor a JSON array is rejected.
        assertFalse(main.isJSONValid("connect : refused"));
    }
}
