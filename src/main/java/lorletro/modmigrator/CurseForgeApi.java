/*
 * Talks to the CurseForge REST API with a key supplied by the caller. fingerprints matches jar
 * hashes computed locally against the service, modsBulk fetches metadata for the matched mod ids,
 * and bestFile picks the newest file for a game version and loader. Every network call gets its
 * shared headers and 20-second timeout from builder, then goes through send, which runs the
 * request on ModrinthApi's shared CLIENT, turns HTTP failures into ModrinthApi.ApiException and
 * parses the body as JSON. fingerprint works locally and needs no key: it reads the file twice to
 * produce the whitespace-stripped murmur2 value.
 */
package lorletro.modmigrator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Minimal CurseForge API v1 client (api.curseforge.com). Requires an API key
 * sent in the {@code x-api-key} header. Used for:
 * <ul>
 *     <li><b>Exact fingerprint matching</b> of jars by their murmur2 fingerprint.</li>
 *     <li><b>Mod metadata lookup</b> and finding the newest compatible file.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class CurseForgeApi {

    /**
     * The modmigrator.curseforge.api system property can override this base; every request path,
     * which starts with a slash, is appended by plain concatenation, so a base ending in a slash
     * would produce a double slash.
     */
    private static final String BASE = System.getProperty("modmigrator.curseforge.api", "https://api.curseforge.com/v1");
    /**
     * Game id placed in the fingerprint endpoint path.
     */
    private static final int GAME_MINECRAFT = 432;

    private CurseForgeApi() {}

    // ---------------------------------------------------------- fingerprints

    /**
     * Looks up exact fileFingerprint matches. Returns a map keyed by each matched
     * file's fingerprint to its {@code exactMatches} entry.
     */
    public static Map<Long, JsonObject> fingerprints(String key, Collection<Long> fps)
            throws IOException, InterruptedException {
        // Fingerprints are sent as a JSON array in the order given, and duplicates are sent as
        // they are.
        JsonArray arr = new JsonArray();
        for (Long f : fps) arr.add(f);
        JsonObject body = new JsonObject();
        body.add("fingerprints", arr);

        JsonElement root = send(key, post(key, "/fingerprints/" + GAME_MINECRAFT, body));
        JsonObject data = root.getAsJsonObject().getAsJsonObject("data");
        Map<Long, JsonObject> out = new HashMap<>();
        // A response without data or exactMatches gives an empty map rather than an error, so
        // callers see every fingerprint as unmatched.
        if (data == null || !data.has("exactMatches")) return out;
        for (JsonElement el : data.getAsJsonArray("exactMatches")) {
            JsonObject match = el.getAsJsonObject();
            JsonObject file = match.getAsJsonObject("file");
            if (file != null && file.has("fileFingerprint")) {
                // The key is the fingerprint the server reports for the matched file, not the
                // position in the request; unmatched fingerprints are absent, and a repeated
                // fingerprint keeps the last match.
                out.put(file.get("fileFingerprint").getAsLong(), match);
            }
        }
        return out;
    }

    // ---------------------------------------------------------- mod resolution

    /** Batch-fetches mod metadata; map keyed by mod id. */
    public static Map<Integer, JsonObject> modsBulk(String key, Collection<Integer> ids)
            throws IOException, InterruptedException {
        JsonArray arr = new JsonArray();
        for (Integer id : ids) arr.add(id);
        JsonObject body = new JsonObject();
        body.add("modIds", arr);

        JsonElement root = send(key, post(key, "/mods", body));
        JsonElement data = root.getAsJsonObject().get("data");
        Map<Integer, JsonObject> out = new HashMap<>();
        // Missing or non-array data gives an empty map; each mod is keyed by its own id field, so
        // ids the server doesn't return are absent.
        if (data == null || !data.isJsonArray()) return out;
        for (JsonElement el : data.getAsJsonArray()) {
            JsonObject mod = el.getAsJsonObject();
            out.put(mod.get("id").getAsInt(), mod);
        }
        return out;
    }

    /**
     * Picks the file with the highest id for {@code modId} compatible with the game
     * version and mod loader. Returns {@code null} when nothing matches.
     */
    public static JsonObject bestFile(String key, int modId, String gameVersion, int loaderType)
            throws IOException, InterruptedException {
        // Only the first page of up to 50 files is requested; the game version is URL-encoded
        // because it goes into the query string.
        String q = "/mods/" + modId + "/files?gameVersion=" + enc(gameVersion)
                + "&modLoaderType=" + loaderType + "&pageSize=50";
        JsonElement root = send(key, get(key, q));
        JsonElement data = root.getAsJsonObject().get("data");
        if (data == null || !data.isJsonArray()) return null;

        JsonObject best = null;
        // Starts below any real id, so the first file always wins its comparison; for ids 101, 250
        // and 180 the loop ends on 250, and an empty array leaves best null.
        long bestId = -1;
        for (JsonElement el : data.getAsJsonArray()) {
            JsonObject f = el.getAsJsonObject();
            long id = f.get("id").getAsLong();
            if (id > bestId) {
                bestId = id;
                best = f;
            }
        }
        return best;
    }

    // ---------------------------------------------------------- fingerprint calc

    /**
     * CurseForge's murmur2 (32-bit, seed 1) of a file, with whitespace bytes
     * (9,10,13,32) stripped first. Streamed to avoid loading the jar into memory.
     */
    public static long fingerprint(Path file) throws IOException {
        // Length excluding whitespace.
        long length = 0;
        // The first pass counts only non-whitespace bytes, because murmur2 mixes the length into
        // the seed before any data is hashed; the second pass rereads the file instead of
        // buffering it.
        byte[] buf = new byte[8192];
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) if (!isWs(buf[i])) length++;
            }
        }

        final long m = 0x5bd1e995L;
        // Arithmetic runs in longs masked to 32 bits so that overflow behaves like unsigned 32-bit
        // math, which Java ints don't provide.
        final long mask = 0xFFFFFFFFL;
        final int r = 24;
        // The initial hash state is seed 1 xored with the stripped length.
        long h = (1L ^ length) & mask;
        long k = 0;
        int shift = 0;

        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    byte b = buf[i];
                    if (isWs(b)) continue;
                    // Bytes are packed little-endian into k: the first kept byte goes into bits
                    // 0-7 and the fourth into bits 24-31.
                    k |= ((long) (b & 0xFF)) << shift;
                    shift += 8;
                    // Every four kept bytes form one block that is mixed into h; whitespace bytes
                    // skipped by continue never advance shift, so blocks are built only from
                    // stripped data.
                    if (shift == 32) {
                        k = (k * m) & mask;
                        k ^= (k >>> r);
                        k = (k * m) & mask;
                        h = ((h * m) & mask) ^ k;
                        k = 0;
                        shift = 0;
                    }
                }
            }
        }

        // Handles leftover bytes when the kept count isn't a multiple of four: with 5 kept bytes,
        // the loop mixes one block, the fifth byte stays in k with shift at 8, and it is xored in
        // here.
        if (shift > 0) {
            // Leftover tail bytes.
            h ^= k;
            h = (h * m) & mask;
        }
        // Final avalanche; for an empty or all-whitespace file, both loops and the tail are
        // skipped, so the result comes from the seed alone.
        h ^= h >>> 13;
        h = (h * m) & mask;
        h ^= h >>> 15;
        return h & mask;
    }

    private static boolean isWs(byte b) {
        return b == 9 || b == 10 || b == 13 || b == 32;
    }

    // ---------------------------------------------------------- request helpers

    private static HttpRequest post(String key, String path, JsonObject body) {
        return builder(key, path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
    }

    private static HttpRequest get(String key, String path) {
        return builder(key, path).GET().build();
    }

    private static HttpRequest.Builder builder(String key, String path) {
        return HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Accept", "application/json")
                .header("x-api-key", key)
                .header("User-Agent", "modmaker/modmigrator/2.0.0 (Minecraft mod; migration checker)")
                .timeout(Duration.ofSeconds(20));
    }

    private static JsonElement send(String key, HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = ModrinthApi.CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        int code = response.statusCode();
        // A 403 gets its own error key, which points the user at the API key; any other non-2xx
        // status, such as 404 (404/100 is 4), is reported as a generic CurseForge HTTP error.
        if (code == 403) {
            throw new ModrinthApi.ApiException("modmigrator.err.cf_key", code);
        }
        if (code / 100 != 2) {
            throw new ModrinthApi.ApiException("modmigrator.err.http", "CurseForge", code);
        }
        // The body is parsed as JSON, and the callers then read an object at its root.
        return JsonParser.parseString(response.body());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
