// Stand-in for the translation server, handing the work to Debian's Apertium.
package translationserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

/**
 * Answers POST /v2/translate with a JSON body of from, to and texts by running the apertium
 * command once per text. The server listens on a local HTTP port.
 */
public class TranslationServer {
  public static HttpServer start(int port) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    s.createContext("/", TranslationServer::handle);
    // Four pooled threads let up to four requests be handled at once.
    s.setExecutor(Executors.newFixedThreadPool(4));
    s.start();
    return s;
  }

  public static void main(String[] args) throws IOException { start(Integer.parseInt(args[0])); }

  static void handle(HttpExchange x) throws IOException {
    // try-with-resources closes the exchange on every path, including the 404 answer.
    try (x) {
      if (!"POST".equals(x.getRequestMethod()) || !"/v2/translate".equals(x.getRequestURI().getPath())) {
        x.sendResponseHeaders(404, -1);
        return;
      }
      JsonObject r = new JsonObject();
      try {
        JsonObject q = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String from = q.get("from").getAsString(), to = q.get("to").getAsString();
        // A missing or non-array texts field becomes an empty array, which gives a successful
        // answer with no texts once the pair check passes.
        JsonArray in = q.has("texts") && q.get("texts").isJsonArray() ? q.getAsJsonArray("texts") : new JsonArray(), out = new JsonArray();
        // from "en" and to "es" give the mode "eng-spa", which must appear as a line of the
        // apertium -l output.
        String mode = iso3(from) + "-" + iso3(to);
        // When both sides map to the same code, for example en to en, the texts are returned
        // unchanged and apertium is never run.
        boolean same = mode.split("-")[0].equals(mode.split("-")[1]);
        if (!same && !run(null, "-l").lines().map(String::trim).anyMatch(mode::equals))
          throw new Exception("Language pair " + from + "->" + to + " is not supported");
        for (JsonElement t : in) out.add(same ? t.getAsString() : run(t.getAsString(), "-u", mode));
        JsonObject res = new JsonObject();
        res.add("texts", out);
        r.addProperty("isSuccess", true);
        r.add("message", JsonNull.INSTANCE);
        r.add("result", res);
      } catch (Exception e) {
        r = new JsonObject();
        r.addProperty("isSuccess", false);
        r.addProperty("message", String.valueOf(e.getMessage()));
      }
      byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
    }
  }

  static String iso3(String tag) {
    // A tag with no three-letter code is passed through as given.
    try { return Locale.forLanguageTag(tag).getISO3Language(); } catch (MissingResourceException e) { return tag; }
  }

  static String run(String text, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("apertium"));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    // Input is written on its own thread while this thread reads the output, because writing all
    // of it first could block once apertium fills its output pipe. Closing the stream ends
    // apertium's input.
    new Thread(() -> { try (OutputStream o = p.getOutputStream()) { o.write(b); } catch (IOException e) {} }).start();
    String o = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    int rc = p.waitFor();
    // A non-zero exit becomes an exception naming the arguments and the exit code, which handle
    // turns into an unsuccessful answer.
    if (rc != 0) throw new Exception("apertium " + String.join(" ", args) + " failed with exit code " + rc);
    return o;
  }
}
