// Stand-in of the Language REST service, for running the program here: serves the records of
// stubs/languages.json on localhost:8090 as GET /Language/rest/v1/language?code=C.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

public class LanguageService {

    public static void main(String[] args) throws Exception {

        JSONObject records = new JSONObject(Files.readString(Path.of("stubs", "languages.json")));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
        server.createContext("/Language/rest/v1/language", exchange -> {
            // langCode is ignored: Main keeps the submain entries of one language itself.
            String code = "";
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("code=")) { code = pair.substring(5); }
            }

            JSONObject record = records.optJSONObject(code);
            byte[] body = record == null ? new byte[0]
                    : new JSONObject().put("payload", record).toString().getBytes(StandardCharsets.UTF_8);

            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(record == null ? 404 : 200, record == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        System.out.println("Language stand-in on http://localhost:8090/Language/rest/v1/language");
    }
}
