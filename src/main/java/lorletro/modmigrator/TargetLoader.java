/*
 * Lists three target loaders, each with a display label, the loader id sent to Modrinth and the
 * numeric type passed to the CurseForge bestFile lookup.
 */
package lorletro.modmigrator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum TargetLoader {
    FABRIC("Fabric",   "fabric",   4),
    FORGE("Forge",     "forge",    1),
    NEOFORGE("NeoForge","neoforge",6);

    public final String display;
    public final String modrinthId;
    public final int cfType;

    TargetLoader(String display, String modrinthId, int cfType) {
        this.display = display;
        this.modrinthId = modrinthId;
        this.cfType = cfType;
    }
}
