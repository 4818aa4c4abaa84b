/*
 * Holds one installed mod, or a dependency found during a search, together with its fixed identity
 * (id, name, version, SHA-1, murmur2). It also holds the target that MigrationSearch writes into
 * its public fields and its own download state.
 */
package lorletro.modmigrator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

/** One mod (or resolved dependency) with its search result and current state. */
@Environment(EnvType.CLIENT)
public class ModEntry {
    /**
     * Each entry starts as PENDING. ALTERNATIVE is set when a different project replaces the mod,
     * and that project's title goes into altName.
     */
    @Environment(EnvType.CLIENT)
    public enum Status { PENDING, UPDATABLE, ALTERNATIVE, NO_TARGET_BUILD, NOT_FOUND, NETWORK_ERROR }

    @Environment(EnvType.CLIENT)
    public enum Source { NONE, MODRINTH, CURSEFORGE }

    @Environment(EnvType.CLIENT)
    public enum DlState { NONE, RUNNING, DONE, FAILED }

    public final String id;
    public final String name;
    public final String version;
    public final String sha1;
    public final long murmur2;

    public boolean selected = true;
    public boolean download = false; // extra "start download" flag, set to downloadable() after a search

    public Status status = Status.PENDING;
    public class_2561 detail = class_2561.method_43473();

    public Source source = Source.NONE;
    public String targetProjectId = null;   // modrinth project id or cf project (mod) id
    public String downloadUrl = null;
    public String fileName = null;
    public String websiteUrl = null;
    public String newVersion = null;
    public String altName = null;

    public boolean isDependency = false;
    public String parentNames = "";

    public DlState dl = DlState.NONE;
    public class_2561 dlDetail = class_2561.method_43473();

    public ModEntry(String id, String name, String version, String sha1, long murmur2) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.sha1 = sha1;
        this.murmur2 = murmur2;
    }

    /**
     * A dependency has an empty id, version and SHA-1 and a zero murmur2, so it has no file
     * identity. parents is a comma-separated list of the names of the mods that require it.
     */
    public static ModEntry dependency(String name, String parents) {
        ModEntry e = new ModEntry("", name, "", "", 0);
        e.isDependency = true;
        e.parentNames = parents;
        return e;
    }

    /**
     * Only the URL is checked, not status, so any entry with a non-empty URL counts.
     */
    public boolean downloadable() {
        return downloadUrl != null && !downloadUrl.isEmpty();
    }

    /**
     * Returns the alternative's title once one is chosen, and the original name otherwise. The
     * search compares this case-insensitively to skip duplicate CurseForge dependencies.
     */
    public String displayTitle() {
        return altName != null ? altName : name;
    }
}
