/*
 * Answers Modrinth v2 and CurseForge v1 requests over local HTTP from catalog.json. It works out
 * each listed file's SHA-1 and fingerprint once at start, and counts download requests per file
 * name. The JSON it returns carries only the fields built here, far fewer than the real services
 * send.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lorletro.modmigrator.CurseForgeApi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small working replacement of the Modrinth v2 and CurseForge v1 web APIs (not their code),
 * serving only what the mod asks of them, from a folder of jar files and its catalog.json.
 * <p>
 * catalog.json is a list of projects: {"id", "slug", "title"} where Modrinth knows it,
 * {"cf_id", "cf_name", "website"} where CurseForge does, and "versions", newest first:
 * {"version_number", "loaders", "game_versions", "file", "requires" (Modrinth project ids),
 * "cf_requires" (CurseForge mod ids), "cf_downloadable"}. Each file's SHA-1 and CurseForge
 * fingerprint (by the mod's own CurseForgeApi.fingerprint) are worked out here from the files.
 * CurseForge answers 403 without the key.
 * <p>
 * {@code stubs.ModSites CATALOG PORT KEY} serves on 127.0.0.1 (port 0: any free one).
 */
public final class ModSites {
    private static final Map<Integer, String> CF_LOADERS = Map.of(1, "forge", 4, "fabric", 6, "neoforge");

    private final Path folder;
    private final String key;
    private final JsonArray projects;
    private final Map<String, String> sha1s = new HashMap<>();
    private final Map<String, Long> fingerprints = new HashMap<>();
    private final Map<String, AtomicInteger> asked = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;

    private ModSites(Path folder, int port, String key) throws Exception {
        this.folder = folder;
        this.key = key;
        this.projects = JsonParser.parseString(Files.readString(folder.resolve("catalog.json"))).getAsJsonArray();
        for (JsonObject[] pv : versions()) {
            String file = pv[1].get("file").getAsString();
            byte[] bytes = Files.readAllBytes(folder.resolve(file));
            sha1s.put(file, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)));
            fingerprints.put(file, CurseForgeApi.fingerprint(folder.resolve(file)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static ModSites start(Path folder, int port, String key) throws Exception {
        return new ModSites(folder, port, key);
    }

    public static void main(String[] args) throws Exception {
        ModSites sites = start(Path.of(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("-Dmodmigrator.modrinth.api=" + sites.base + "/v2 -Dmodmigrator.curseforge.api=" + sites.base + "/v1");
    }

    public String modrinthApi() {
        return base + "/v2";
    }

    public String curseForgeApi() {
        return base + "/v1";
    }

    /** How many times a file was asked for, served or not. */
    public int timesAsked(String file) {
        return asked.getOrDefault(file, new AtomicInteger()).get();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject body = "POST".equals(ex.getRequestMethod())
                    ? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : null;
            String[] p = path.split("/");
            if (path.startsWith("/files/")) {
                asked.computeIfAbsent(p[2], k -> new AtomicInteger()).incrementAndGet();
                byte[] bytes;
                try {
                    bytes = Files.readAllBytes(folder.resolve(Path.of(p[2]).getFileName()));
                } catch (NoSuchFileException e) {
                    reply(ex, 404, JsonNull.INSTANCE);
                    return;
                }
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } else if (path.startsWith("/v2/")) {
                modrinth(ex, path.substring(3), p, q, body);
            } else if (path.startsWith("/v1/")) {
                if (!key.equals(ex.getRequestHeaders().getFirst("x-api-key"))) reply(ex, 403, JsonNull.INSTANCE);
                else curseForge(ex, path.substring(3), p, q, body);
            } else {
                reply(ex, 404, JsonNull.INSTANCE);
            }
        } catch (RuntimeException e) {
            reply(ex, 400, JsonNull.INSTANCE);
        }
    }

    private void modrinth(HttpExchange ex, String path, String[] p, Map<String, String> q, JsonObject body) throws IOException {
        // Unlike Modrinth, any "algorithm" field in the request is ignored, and hashes match only
        // against the SHA-1 values worked out at start.
        if (path.startsWith("/version_files")) {
            boolean update = path.equals("/version_files/update");
            JsonObject out = new JsonObject();
            List<JsonObject[]> all = versions();
            for (JsonElement h : body.getAsJsonArray("hashes")) {
                for (JsonObject[] pv : all) {
                    if (!pv[0].has("id") || !h.getAsString().equals(sha1s.get(pv[1].get("file").getAsString()))) continue;
                    JsonObject found = update ? newest(pv[0], body.getAsJsonArray("loaders"), body.getAsJsonArray("game_versions")) : pv[1];
                    if (found != null) out.add(h.getAsString(), mrVersion(pv[0], found));
                    break;
                }
            }
            reply(ex, 200, out);
        } else if (path.equals("/projects")) {
            JsonArray out = new JsonArray();
            for (JsonElement id : JsonParser.parseString(q.get("ids")).getAsJsonArray()) {
                JsonObject project = project("id", id.getAsString());
                if (project != null) out.add(pick(project, "id", "title"));
            }
            reply(ex, 200, out);
        } else if (p.length == 5 && p[2].equals("project") && p[4].equals("version")) {
            JsonObject project = project("id", p[3]);
            if (project == null) project = project("slug", p[3]);
            if (project == null) {
                reply(ex, 404, JsonNull.INSTANCE);
                return;
            }
            // Modrinth treats loaders and game_versions as optional filters, but here both must be
            // given: a missing one makes parsing fail, and the request gets 400.
            JsonArray loaders = JsonParser.parseString(q.get("loaders")).getAsJsonArray();
            JsonArray games = JsonParser.parseString(q.get("game_versions")).getAsJsonArray();
            JsonArray out = new JsonArray();
            for (JsonElement v : project.getAsJsonArray("versions")) {
                if (fits(v.getAsJsonObject(), loaders, games)) out.add(mrVersion(project, v.getAsJsonObject()));
            }
            reply(ex, 200, out);
        } else {
            reply(ex, 404, JsonNull.INSTANCE);
        }
    }

    private void curseForge(HttpExchange ex, String path, String[] p, Map<String, String> q, JsonObject body) throws IOException {
        JsonElement data;
        if (path.equals("/fingerprints/432")) {
            JsonArray matches = new JsonArray();
            List<JsonObject[]> all = versions();
            for (JsonElement f : body.getAsJsonArray("fingerprints")) {
                for (JsonObject[] pv : all) {
                    if (pv[0].has("cf_id") && f.getAsLong() == fingerprints.get(pv[1].get("file").getAsString())) {
                        JsonObject match = new JsonObject();
                        match.add("id", pv[0].get("cf_id"));
                        match.add("file", cfFile(pv[0], pv[1]));
                        matches.add(match);
                    }
                }
            }
            // CurseForge's answer holds more lists and fields than this one, which has only
            // exactMatches, each with the mod id and one file.
            data = new JsonObject();
            data.getAsJsonObject().add("exactMatches", matches);
        } else if (path.equals("/mods")) {
            data = new JsonArray();
            for (JsonElement id : body.getAsJsonArray("modIds")) {
                JsonObject project = project("cf_id", id.getAsString());
                if (project == null) continue;
                JsonObject mod = new JsonObject();
                mod.add("id", project.get("cf_id"));
                mod.add("name", project.get("cf_name"));
                JsonObject links = new JsonObject();
                links.add("websiteUrl", project.get("website"));
                mod.add("links", links);
                data.getAsJsonArray().add(mod);
            }
        } else if (p.length == 5 && p[2].equals("mods") && p[4].equals("files")) {
            JsonObject project = project("cf_id", p[3]);
            if (project == null) {
                reply(ex, 404, JsonNull.INSTANCE);
                return;
            }
            JsonArray loaders = new JsonArray();
            // Only loader types 1, 4 and 6 are mapped here, while CurseForge knows more. Any other
            // type adds a null loader that no version lists, so the answer is empty. A missing
            // modLoaderType fails parseInt and gives 400.
            loaders.add(CF_LOADERS.get(Integer.parseInt(q.get("modLoaderType"))));
            JsonArray games = new JsonArray();
            games.add(q.get("gameVersion"));
            data = new JsonArray();
            for (JsonElement v : project.getAsJsonArray("versions")) {
                // Unlike CurseForge, any index parameter is ignored and no pagination object is
                // sent. The answer holds only the first pageSize matching versions, 50 when
                // pageSize is absent.
                if (data.getAsJsonArray().size() < Integer.parseInt(q.getOrDefault("pageSize", "50"))
                        && fits(v.getAsJsonObject(), loaders, games)) {
                    data.getAsJsonArray().add(cfFile(project, v.getAsJsonObject()));
                }
            }
        } else {
            reply(ex, 404, JsonNull.INSTANCE);
            return;
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        reply(ex, 200, out);
    }

    // ---------------------------------------------------------- catalog

    /** Each version with its project, as {project, version}. */
    private List<JsonObject[]> versions() {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonElement project : projects) {
            for (JsonElement v : project.getAsJsonObject().getAsJsonArray("versions")) {
                out.add(new JsonObject[]{project.getAsJsonObject(), v.getAsJsonObject()});
            }
        }
        return out;
    }

    private JsonObject project(String field, String value) {
        for (JsonElement project : projects) {
            JsonElement f = project.getAsJsonObject().get(field);
            if (f != null && f.getAsString().equals(value)) return project.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject newest(JsonObject project, JsonArray loaders, JsonArray games) {
        for (JsonElement v : project.getAsJsonArray("versions")) {
            if (fits(v.getAsJsonObject(), loaders, games)) return v.getAsJsonObject();
        }
        return null;
    }

    private static boolean fits(JsonObject version, JsonArray loaders, JsonArray games) {
        return any(version.getAsJsonArray("loaders"), loaders) && any(version.getAsJsonArray("game_versions"), games);
    }

    private static boolean any(JsonArray have, JsonArray wanted) {
        for (JsonElement w : wanted) if (have.contains(w)) return true;
        return false;
    }

    private JsonObject mrVersion(JsonObject project, JsonObject v) {
        String file = v.get("file").getAsString();
        JsonObject out = pick(v, "version_number");
        out.add("project_id", project.get("id"));
        out.add("name", v.get("version_number"));
        JsonObject f = new JsonObject();
        f.addProperty("url", base + "/files/" + file);
        f.addProperty("filename", file);
        f.addProperty("primary", true);
        out.add("files", new JsonArray());
        out.getAsJsonArray("files").add(f);
        JsonArray deps = new JsonArray();
        for (JsonElement id : list(v, "requires")) {
            JsonObject d = new JsonObject();
            d.add("project_id", id);
            d.addProperty("dependency_type", "required");
            deps.add(d);
        }
        out.add("dependencies", deps);
        return out;
    }

    private JsonObject cfFile(JsonObject project, JsonObject v) {
        String file = v.get("file").getAsString();
        JsonArray versions = project.getAsJsonArray("versions");
        JsonObject out = new JsonObject();
        // Newer files get higher ids, as on CurseForge.
        out.addProperty("id", project.get("cf_id").getAsLong() * 1000 + versions.size() - versions.asList().indexOf(v));
        out.add("displayName", v.get("version_number"));
        out.addProperty("fileName", file);
        out.addProperty("fileFingerprint", fingerprints.get(file));
        boolean allowed = !v.has("cf_downloadable") || v.get("cf_downloadable").getAsBoolean();
        out.add("downloadUrl", allowed ? new JsonPrimitive(base + "/files/" + file) : JsonNull.INSTANCE);
        JsonArray deps = new JsonArray();
        for (JsonElement id : list(v, "cf_requires")) {
            JsonObject d = new JsonObject();
            d.add("modId", id);
            d.addProperty("relationType", 3);
            deps.add(d);
        }
        out.add("dependencies", deps);
        return out;
    }

    private static JsonArray list(JsonObject obj, String field) {
        return obj.has(field) ? obj.getAsJsonArray(field) : new JsonArray();
    }

    private static JsonObject pick(JsonObject from, String... fields) {
        JsonObject out = new JsonObject();
        for (String f : fields) if (from.has(f)) out.add(f, from.get(f));
        return out;
    }

    // ---------------------------------------------------------- helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void reply(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
