package lorletro.modmigrator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

/**
 * Minimal Modrinth API v2 client (api.modrinth.com, no key). Used for:
 * <ul>
 *     <li><b>Identifying</b> jars by SHA-1 and finding their newest build for a target.</li>
 *     <li><b>Project versions and metadata</b> for equivalents and dependencies.</li>
 * </ul>
 * Its HTTP client serves every request and download of the mod.
 */
@Environment(EnvType.CLIENT)
public final class ModrinthApi {

    /**
     * A system property can point the base at another server. The tests use a local one, or a
     * closed port.
     */
    private static final String BASE = System.getProperty("modmigrator.modrinth.api", "https://api.modrinth.com/v2");

    /**
     * One client shares its connections across all calls. NORMAL follows redirects except from
     * https to http. The per-request timeout is set in builder.
     */
    static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    /** A failure worded by a translation key and its arguments. */
    @Environment(EnvType.CLIENT)
    static final class ApiException extends IOException {
        final String key;
        /**
         * Transient so the exception stays serializable even when an argument isn't. After
         * deserializing, args is null.
         */
        final transient Object[] args;

        ApiException(String key, Object... args) {
            // The message is the key itself, so a log still shows which failure happened.
            super(key);
            this.key = key;
            this.args = args;
        }
    }

    private ModrinthApi() {}

    /** The text for a failure: an API failure's own key, else the network error with its message. */
    static class_2561 describe(Exception e) {
        if (e instanceof ApiException api) return class_2561.method_43469(api.key, api.args);
        // A network error with no message is shown by its class name, e.g. "network error:
        // ConnectException".
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return class_2561.method_43469("modmigrator.err.network", msg);
    }

    // ---------------------------------------------------------- version files

    /** Versions that hold a file with each given SHA-1, keyed by hash. */
    public static Map<String, JsonObject> identify(List<String> sha1s) throws IOException, InterruptedException {
        // Only hashes present in the answer become keys. A hash Modrinth doesn't know is absent,
        // not mapped to null.
        return byKey(send(post("/version_files", hashesBody(sha1s))));
    }

    /** The newest version for the loader and game version of each hash's project, keyed by hash. */
    public static Map<String, JsonObject> update(List<String> sha1s, String loader, String gameVersion)
            throws IOException, InterruptedException {
        JsonObject body = hashesBody(sha1s);
        // Exactly one loader and one game version, each sent as a one-element JSON array.
        body.add("loaders", array(List.of(loader)));
        body.add("game_versions", array(List.of(gameVersion)));
        return byKey(send(post("/version_files/update", body)));
    }

    // ---------------------------------------------------------- projects

    /** A project's versions for the loader and game version, newest first. */
    public static JsonArray projectVersions(String idOrSlug, String loader, String gameVersion)
            throws IOException, InterruptedException {
        // Filters are URL-encoded JSON arrays, e.g. loaders=["fabric"] is sent as
        // loaders=%5B%22fabric%22%5D.
        String q = "/project/" + enc(idOrSlug) + "/version?loaders=" + enc(array(List.of(loader)).toString())
                + "&game_versions=" + enc(array(List.of(gameVersion)).toString());
        return send(get(q)).getAsJsonArray();
    }

    /** Batch-fetches projects; map keyed by project id. */
    public static Map<String, JsonObject> projectsBulk(Collection<String> ids) throws IOException, InterruptedException {
        Map<String, JsonObject> out = new HashMap<>();
        // Projects the server doesn't return are simply absent from the map.
        for (JsonElement el : send(get("/projects?ids=" + enc(array(ids).toString()))).getAsJsonArray()) {
            JsonObject project = el.getAsJsonObject();
            out.put(project.get("id").getAsString(), project);
        }
        return out;
    }

    // ---------------------------------------------------------- version helpers

    /** The primary file of a version, else its first, or {@code null} when it has none. */
    public static JsonObject primaryFile(JsonObject version) {
        JsonArray files = version.getAsJsonArray("files");
        if (files == null || files.isEmpty()) return null;
        for (JsonElement el : files) {
            JsonObject f = el.getAsJsonObject();
            // The first file flagged primary wins.
            if (f.has("primary") && f.get("primary").getAsBoolean()) return f;
        }
        return files.get(0).getAsJsonObject();
    }

    public static String versionName(JsonObject version) {
        JsonElement number = version.get("version_number");
        // Falls back to the name when version_number is missing or JSON null.
        return number != null && !number.isJsonNull() ? number.getAsString() : version.get("name").getAsString();
    }

    // ---------------------------------------------------------- request helpers

    private static JsonObject hashesBody(List<String> sha1s) {
        JsonObject body = new JsonObject();
        body.add("hashes", array(sha1s));
        body.addProperty("algorithm", "sha1");
        return body;
    }

    /**
     * Keeps the collection's iteration order.
     */
    private static JsonArray array(Collection<String> values) {
        JsonArray arr = new JsonArray();
        for (String v : values) arr.add(v);
        return arr;
    }

    private static Map<String, JsonObject> byKey(JsonElement root) {
        Map<String, JsonObject> out = new HashMap<>();
        // A value that isn't a JSON object makes getAsJsonObject throw an unchecked exception, not
        // an IOException.
        for (var en : root.getAsJsonObject().entrySet()) out.put(en.getKey(), en.getValue().getAsJsonObject());
        return out;
    }

    private static HttpRequest post(String path, JsonObject body) {
        return builder(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
    }

    private static HttpRequest get(String path) {
        return builder(path).GET().build();
    }

    private static HttpRequest.Builder builder(String path) {
        // The path must start with "/" and already be encoded. The 20-second timeout bounds each
        // whole request.
        return HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Accept", "application/json")
                .header("User-Agent", "modmaker/modmigrator/2.0.0 (Minecraft mod; migration checker)")
                .timeout(Duration.ofSeconds(20));
    }

    private static JsonElement send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        int code = response.statusCode();
        // Any status outside 200–299 fails with the code, and the body is never parsed. This
        // includes a 3xx left over from a redirect not followed.
        if (code / 100 != 2) {
            throw new ApiException("modmigrator.err.http", "Modrinth", code);
        }
        // Malformed JSON in a 2xx answer throws Gson's unchecked parse exception.
        return JsonParser.parseString(response.body());
    }

    private static String enc(String s) {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
