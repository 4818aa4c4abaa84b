/*
 * Matches installed mods against Modrinth and, when a CurseForge key is given, CurseForge,
 * choosing for each a status and a target file for the requested loader and game version. run
 * makes five passes over the same entries: a Modrinth update lookup by SHA-1, a CurseForge
 * fingerprint lookup for entries not yet UPDATABLE, equivalent projects for entries still without
 * a build, then Modrinth and CurseForge resolution of required dependencies that are not
 * themselves main targets. Entries are changed in place. Dependency entries and error notes come
 * back in a Result.
 */
package lorletro.modmigrator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

/** Batch search: Modrinth (SHA-1 hashes) + optional CurseForge fingerprints. */
@Environment(EnvType.CLIENT)
public final class MigrationSearch {

    /**
     * Holds what run produces besides the changed entries: dependency entries sorted by lowercase
     * name, and a note for each CurseForge pass that threw.
     */
    @Environment(EnvType.CLIENT)
    public static final class Result {
        public final List<ModEntry> deps = new ArrayList<>();
        public final List<class_2561> notes = new ArrayList<>();
    }

    private MigrationSearch() {}

    /**
     * Every entry leaves with status UPDATABLE, ALTERNATIVE, NO_TARGET_BUILD or NOT_FOUND.
     * Failures in identify, update or either projectsBulk call propagate. CurseForge failures,
     * per-slug lookups and per-dependency version lookups are caught instead.
     */
    public static Result run(List<ModEntry> entries, TargetLoader loader, String gameVersion, String cfKey) throws Exception {
        Result result = new Result();
        List<String> hashes = entries.stream().map(e -> e.sha1).toList();
        Map<String, JsonObject> identified = ModrinthApi.identify(hashes);
        // Both maps are read by SHA-1. A hash known to identify but absent from update becomes
        // NO_TARGET_BUILD below, and one absent from both becomes NOT_FOUND.
        Map<String, JsonObject> updates = ModrinthApi.update(hashes, loader.modrinthId, gameVersion);

        // 1) Modrinth: exact updates + dependency discovery
        Map<String, LinkedHashSet<String>> mrDeps = new LinkedHashMap<>();
        // Maps each dependency project id to the names of the mods requiring it. Linked
        // collections keep first-seen order, and a set stores a repeated parent name only once.
        Map<Integer, LinkedHashSet<String>> cfDeps = new LinkedHashMap<>();
        // Project ids already chosen as main targets are removed from the dependency maps later,
        // so a required mod that is also being migrated is not listed twice.
        Set<String> mainMrIds = new HashSet<>();
        Set<Integer> mainCfIds = new HashSet<>();

        for (ModEntry e : entries) {
            JsonObject v = updates.get(e.sha1);
            if (v != null) {
                applyMrVersion(e, v, null);
                // targetProjectId is null when the version JSON lacks project_id, and then nothing
                // is added.
                if (e.targetProjectId != null) mainMrIds.add(e.targetProjectId);
                collectMrDeps(v, e.name, mrDeps);
            } else if (identified.containsKey(e.sha1)) {
                e.status = ModEntry.Status.NO_TARGET_BUILD;
            } else {
                e.status = ModEntry.Status.NOT_FOUND;
            }
        }

        // 2) CurseForge fingerprint for the rest
        boolean cfOn = cfKey != null && !cfKey.isBlank();
        // A null or blank key skips both CurseForge passes and switches the NOT_FOUND detail to
        // the Modrinth-only message.
        if (cfOn) {
            try {
                // Only entries not already UPDATABLE and with a non-zero murmur2 are sent. Entries
                // with a zero fingerprint are left as they are.
                List<ModEntry> pending = entries.stream()
                        .filter(e -> e.status != ModEntry.Status.UPDATABLE && e.murmur2 != 0).toList();
                if (!pending.isEmpty()) {
                    Map<Long, JsonObject> matches = CurseForgeApi.fingerprints(cfKey,
                            pending.stream().map(e -> e.murmur2).toList());
                    // Keyed by CurseForge mod id. If two pending files match the same mod, the
                    // later entry replaces the earlier one, so only the later entry is updated.
                    Map<Integer, ModEntry> byModId = new LinkedHashMap<>();
                    for (ModEntry e : pending) {
                        JsonObject m = matches.get(e.murmur2);
                        if (m != null) byModId.put(m.get("id").getAsInt(), e);
                    }
                    // The bulk call is skipped for an empty id set, and its result is used only
                    // for the website link.
                    Map<Integer, JsonObject> mods = byModId.isEmpty() ? Map.of() : CurseForgeApi.modsBulk(cfKey, byModId.keySet());
                    for (var en : byModId.entrySet()) {
                        int modId = en.getKey();
                        ModEntry e = en.getValue();
                        JsonObject mod = mods.get(modId);
                        String site = (mod != null && mod.has("links")) ? optStr(mod.getAsJsonObject("links"), "websiteUrl") : null;
                        // This makes one request per matched mod. A null result turns NOT_FOUND
                        // into NO_TARGET_BUILD, because CurseForge does know the file.
                        JsonObject best = CurseForgeApi.bestFile(cfKey, modId, gameVersion, loader.cfType);
                        if (best != null) {
                            e.status = ModEntry.Status.UPDATABLE;
                            e.source = ModEntry.Source.CURSEFORGE;
                            e.targetProjectId = String.valueOf(modId);
                            e.websiteUrl = site;
                            e.fileName = optStr(best, "fileName");
                            String disp = optStr(best, "displayName");
                            e.newVersion = disp != null ? disp : e.fileName;
                            String dl = optStr(best, "downloadUrl");
                            // A missing or empty downloadUrl leaves the field unset, so an entry
                            // can be UPDATABLE here yet not downloadable at the end.
                            if (dl != null && !dl.isEmpty()) e.downloadUrl = dl;
                            collectCfDeps(best, e.name, cfDeps);
                            mainCfIds.add(modId);
                        } else if (e.status == ModEntry.Status.NOT_FOUND) {
                            e.status = ModEntry.Status.NO_TARGET_BUILD;
                        }
                    }
                }
            } catch (Exception ce) {
                // A throw anywhere in this pass, including from bestFile partway through the loop,
                // ends the pass. Entries updated before the throw keep their changes.
                result.notes.add(class_2561.method_43469("modmigrator.msg.cf_error", ModrinthApi.describe(ce)));
            }
        }

        // 3) Equivalents: the first slug with a target build wins
        List<Object[]> altPending = new ArrayList<>();
        for (ModEntry e : entries) {
            // Candidate slugs come in order from Equivalents.get. The first slug whose version
            // list for this loader and game version is non-empty wins, and its first version is
            // taken.
            if (e.status != ModEntry.Status.NO_TARGET_BUILD && e.status != ModEntry.Status.NOT_FOUND) continue;
            for (String slug : Equivalents.get(e.id)) {
                // If a slug lookup throws, the error is dropped and the next slug is tried.
                try {
                    JsonArray vs = ModrinthApi.projectVersions(slug, loader.modrinthId, gameVersion);
                    if (!vs.isEmpty()) {
                        JsonObject v = vs.get(0).getAsJsonObject();
                        // Each row holds the entry, the chosen version and its project id, so all
                        // titles can be fetched in one bulk call afterwards.
                        altPending.add(new Object[]{e, v, v.get("project_id").getAsString()});
                        break;
                    }
                } catch (Exception ignored) {}
            }
        }
        if (!altPending.isEmpty()) {
            Set<String> ids = new HashSet<>();
            for (Object[] row : altPending) ids.add((String) row[2]);
            Map<String, JsonObject> projs = ModrinthApi.projectsBulk(ids);
            for (Object[] row : altPending) {
                ModEntry e = (ModEntry) row[0];
                JsonObject v = (JsonObject) row[1];
                String pid = (String) row[2];
                // Without a bulk entry the project id is used as the name. A project present but
                // lacking a title gives a null altName, which makes applyMrVersion mark the entry
                // UPDATABLE rather than ALTERNATIVE.
                String altName = projs.containsKey(pid) ? optStr(projs.get(pid), "title") : pid;
                applyMrVersion(e, v, altName);
                // Counting alternatives as main targets keeps one that another mod requires from
                // also appearing as a dependency.
                mainMrIds.add(pid);
                collectMrDeps(v, altName, mrDeps);
            }
        }

        // 4) Finalize detail + Modrinth dependency resolution
        for (ModEntry e : entries) {
            // Only the two failure statuses get a detail here. Every other entry keeps its current
            // detail.
            switch (e.status) {
                case NO_TARGET_BUILD -> e.detail = class_2561.method_43471("modmigrator.detail.unsupported");
                case NOT_FOUND -> e.detail = class_2561.method_43471(cfOn ? "modmigrator.detail.notfound" : "modmigrator.detail.notfound_mr_only");
                default -> {}
            }
        }
        mainMrIds.forEach(mrDeps::remove);
        if (!mrDeps.isEmpty()) {
            // Titles for all remaining dependencies come from one request. Each dependency then
            // needs its own projectVersions call, which uses the first version returned.
            Map<String, JsonObject> projs = ModrinthApi.projectsBulk(mrDeps.keySet());
            for (var en : mrDeps.entrySet()) {
                String pid = en.getKey();
                String parents = String.join(", ", en.getValue());
                String title = projs.containsKey(pid) ? optStr(projs.get(pid), "title") : pid;
                // For example, if mods A and B both require project X, X becomes a single entry
                // with parents "A, B".
                ModEntry d = ModEntry.dependency(title, parents);
                try {
                    JsonArray vs = ModrinthApi.projectVersions(pid, loader.modrinthId, gameVersion);
                    if (!vs.isEmpty()) {
                        applyMrVersion(d, vs.get(0).getAsJsonObject(), null);
                    } else {
                        d.status = ModEntry.Status.NO_TARGET_BUILD;
                    }
                } catch (Exception ex) {
                    // A failing lookup marks only this dependency, and the loop continues with the
                    // next one.
                    d.status = ModEntry.Status.NETWORK_ERROR;
                    d.detail = ModrinthApi.describe(ex);
                }
                result.deps.add(d);
            }
        }

        // 5) CurseForge dependency resolution (skips names already resolved above)
        if (cfOn) {
            // The Modrinth pass above does not stop a CurseForge dependency matching a main
            // target; only removing main CurseForge ids does that.
            mainCfIds.forEach(cfDeps::remove);
            if (!cfDeps.isEmpty()) {
                try {
                    Map<Integer, JsonObject> mods = CurseForgeApi.modsBulk(cfKey, cfDeps.keySet());
                    for (var en : cfDeps.entrySet()) {
                        int id = en.getKey();
                        String parents = String.join(", ", en.getValue());
                        JsonObject mod = mods.get(id);
                        // A mod missing from the bulk result is titled "#" followed by its id, for
                        // example "#1234".
                        String title = mod != null ? optStr(mod, "name") : ("#" + id);
                        // A CurseForge dependency is skipped when a dependency or a mod migrated
                        // through Modrinth with the same title, compared case-insensitively, was
                        // already resolved there.
                        if (hasDepNamed(result.deps, title) || entries.stream().anyMatch(e ->
                                e.source == ModEntry.Source.MODRINTH && e.displayTitle().equalsIgnoreCase(title))) continue;
                        ModEntry d = ModEntry.dependency(title, parents);
                        d.source = ModEntry.Source.CURSEFORGE;
                        d.targetProjectId = String.valueOf(id);
                        d.websiteUrl = mod != null && mod.has("links") ? optStr(mod.getAsJsonObject("links"), "websiteUrl") : null;
                        // Unlike the main pass, a dependency without a file gets NO_TARGET_BUILD
                        // directly, because it has no earlier status.
                        JsonObject best = CurseForgeApi.bestFile(cfKey, id, gameVersion, loader.cfType);
                        if (best != null) {
                            d.status = ModEntry.Status.UPDATABLE;
                            d.fileName = optStr(best, "fileName");
                            String disp = optStr(best, "displayName");
                            d.newVersion = disp != null ? disp : d.fileName;
                            String dl = optStr(best, "downloadUrl");
                            if (dl != null && !dl.isEmpty()) d.downloadUrl = dl;
                        } else {
                            d.status = ModEntry.Status.NO_TARGET_BUILD;
                        }
                        result.deps.add(d);
                    }
                } catch (Exception ce) {
                    // As in the main CurseForge pass, a throw stops the remaining dependencies,
                    // and those already added stay in result.deps.
                    result.notes.add(class_2561.method_43469("modmigrator.msg.cf_error", ModrinthApi.describe(ce)));
                }
            }
        }

        // The sort runs after both passes, so Modrinth and CurseForge dependencies are interleaved
        // by lowercase name.
        result.deps.sort(Comparator.comparing(d -> d.name.toLowerCase()));
        // The download flags are set last, once every URL has been settled.
        for (ModEntry e : entries) e.download = e.downloadable();
        for (ModEntry d : result.deps) d.download = d.downloadable();
        return result;
    }

    /**
     * Overwrites source, project id, file name, URL, version and altName, and sets file name and
     * URL to null when the version has no primary file. A non-null altName gives ALTERNATIVE, and
     * a null one gives UPDATABLE.
     */
    private static void applyMrVersion(ModEntry e, JsonObject v, String altName) {
        JsonObject file = ModrinthApi.primaryFile(v);
        e.source = ModEntry.Source.MODRINTH;
        e.targetProjectId = v.has("project_id") ? v.get("project_id").getAsString() : null;
        e.fileName = file != null ? optStr(file, "filename") : null;
        e.downloadUrl = file != null ? optStr(file, "url") : null;
        e.newVersion = ModrinthApi.versionName(v);
        e.altName = altName;
        e.status = altName == null ? ModEntry.Status.UPDATABLE : ModEntry.Status.ALTERNATIVE;
    }

    /**
     * Keeps only dependencies typed "required" that carry a project_id. Each parent is added under
     * the required project id.
     */
    private static void collectMrDeps(JsonObject version, String parent, Map<String, LinkedHashSet<String>> out) {
        if (!version.has("dependencies")) return;
        for (JsonElement el : version.getAsJsonArray("dependencies")) {
            JsonObject d = el.getAsJsonObject();
            String type = optStr(d, "dependency_type");
            String pid = optStr(d, "project_id");
            if ("required".equals(type) && pid != null) {
                out.computeIfAbsent(pid, k -> new LinkedHashSet<>()).add(parent);
            }
        }
    }

    /**
     * Keeps only dependencies with relationType 3 and a modId, keyed by that integer modId.
     */
    private static void collectCfDeps(JsonObject file, String parent, Map<Integer, LinkedHashSet<String>> out) {
        if (!file.has("dependencies")) return;
        for (JsonElement el : file.getAsJsonArray("dependencies")) {
            JsonObject d = el.getAsJsonObject();
            if (d.has("relationType") && d.get("relationType").getAsInt() == 3 && d.has("modId")) {
                out.computeIfAbsent(d.get("modId").getAsInt(), k -> new LinkedHashSet<>()).add(parent);
            }
        }
    }

    /**
     * A linear, case-insensitive scan over the dependencies resolved so far.
     */
    private static boolean hasDepNamed(List<ModEntry> deps, String name) {
        for (ModEntry d : deps) if (d.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * A missing key and a JSON null both give null here rather than an exception.
     */
    private static String optStr(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }
}
