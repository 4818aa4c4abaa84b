/*
 * Shows a two-pane screen for picking installed mods, searching for builds of them for a chosen
 * version and loader, and downloading the results. The left pane lists the entries from
 * ModScanner.scan(), and clicks flip each entry's selected flag. startSearch runs
 * MigrationSearch.run on a daemon thread over the selected entries, then hands applyResult or
 * applyFailure to class_310.method_1551().execute; these fill deps and rebuild rightRows. The
 * right pane draws rightRows, where clicks flip each entry's download flag, and startDownload
 * passes downloadPicks() to Downloader. The searching, downloading and searched flags gate
 * searches, downloads and list clicks, so only one search or download runs at a time.
 */
package lorletro.modmigrator;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5676;

/**
 * Two panes: installed mods on the left, search results on the right,
 * grouped into updatable, dependency and failed sections. "Manual"
 * CurseForge updates stay listed but can't be downloaded.
 */
@Environment(EnvType.CLIENT)
public class MigratorScreen extends class_437 {

    /**
     * Height in pixels of every list row. It is shared by drawing, click-to-index maths, scrollbar
     * sizing and scroll clamping, so changing it here keeps all of them consistent.
     */
    private static final int ROW_H = 28;
    private static final int HEADER_H = 14;
    /**
     * Section ids stored in each Row. rebuildRight emits sections in this numeric order, and
     * sectionAccent treats any id other than the first two as failed.
     */
    private static final int SEC_UPDATABLE = 0;
    private static final int SEC_DEPS = 1;
    private static final int SEC_FAILED = 2;

    /**
     * Eight opaque colours for letter avatars, indexed by a hash of the title.
     */
    private static final int[] AVATAR_PALETTE = {
            0xFFE06C75, 0xFF61AFEF, 0xFF98C379, 0xFFC678DD,
            0xFFD19A66, 0xFF56B6C2, 0xFFE5C07B, 0xFF7F848E
    };

    private final class_437 parent;
    /**
     * Filled once from the scan, and the same ModEntry objects are reused by every later search,
     * which overwrites their status and result fields in place.
     */
    private final List<ModEntry> mods = new ArrayList<>();
    /** Dependencies found by the last search. */
    private final List<ModEntry> deps = new ArrayList<>();
    /** Right-pane rows: update results plus dependencies, grouped by section. */
    private final List<Row> rightRows = new ArrayList<>();

    private class_342 versionField;
    private class_342 nameField;
    private class_5676<TargetLoader> loaderButton;
    private class_5676<Downloader.Mode> modeButton;
    private class_4185 searchButton;
    private class_4185 downloadButton;

    /**
     * Mirrors of the widget values, updated by listeners, so that input survives when method_25426
     * runs again and recreates the widgets.
     */
    private String versionText = "";
    private String outputName = "mods";
    private TargetLoader loaderChoice = TargetLoader.FABRIC;
    private Downloader.Mode modeChoice = Downloader.Mode.FOLDER;

    /**
     * Pane bounds, computed in method_25426 and read by drawing, hit-testing and scrolling.
     */
    private int leftX0, leftX1, rightX0, rightX1;
    private int listTop, listBottom;
    /**
     * Pixel scroll offsets for each pane, kept within 0 to (rows * ROW_H - visible height) by
     * clampScrolls.
     */
    private double scrollL = 0, scrollR = 0;
    /**
     * Declared volatile so that a write made from another thread, such as the Downloader
     * completion callback, is seen by the render and input code.
     */
    private volatile boolean searching = false;
    private volatile boolean downloading = false;
    /**
     * Becomes true only once a search has produced a result or a failure. startDownload and the
     * download button both require it.
     */
    private boolean searched = false;
    private class_2561 message = class_2561.method_43473();

    public MigratorScreen(class_437 parent) {
        super(class_2561.method_43471("modmigrator.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Scans only while the list is empty, so a second run of this method keeps the existing
        // ticks and search results.
        if (mods.isEmpty()) {
            mods.addAll(ModScanner.scan());
            message = mods.isEmpty()
                    ? class_2561.method_43471("modmigrator.msg.none")
                    : class_2561.method_43469("modmigrator.msg.found", mods.size());
        }

        int margin = 8;
        int gap = 6;
        // Worked example: with field_22789 = 854, panelW = min(838, 720) = 720, panelLeft = 67,
        // and leftW = (int)(720 * 0.42) = 302. That gives leftX1 = 369, rightX0 = 375 and rightX1
        // = 787.
        int panelW = Math.min(field_22789 - margin * 2, 720);
        int panelLeft = (field_22789 - panelW) / 2;
        int leftW = (int) (panelW * 0.42);

        leftX0 = panelLeft;
        leftX1 = panelLeft + leftW;
        rightX0 = leftX1 + gap;
        rightX1 = panelLeft + panelW;
        listTop = 34;
        // Leaves 104 pixels below the lists for the labels and the three control rows placed at
        // -88, -64 and -38.
        listBottom = field_22790 - 104;

        // Three equal columns separated by gap. With panelW = 720, colW = 236 and the columns
        // start at 67, 309 and 551.
        int colW = (panelW - 2 * gap) / 3;
        int col0 = panelLeft;
        int col1 = panelLeft + colW + gap;
        int col2 = panelLeft + 2 * (colW + gap);
        int row1 = field_22790 - 88;
        int row2 = field_22790 - 64;
        int row3 = field_22790 - 38;

        versionField = new class_342(field_22793, col0, row1, colW, 18,
                class_2561.method_43471("modmigrator.label.version"));
        versionField.method_1880(32);
        versionField.method_47404(class_2561.method_43471("modmigrator.hint.version"));
        // Restores the previous text before the listener is attached, so this set does not depend
        // on the listener firing.
        versionField.method_1852(versionText);
        versionField.method_1863(s -> versionText = s);
        method_37063(versionField);

        // Cycling button over all TargetLoader values, labelled with each value's display text. It
        // starts at loaderChoice and writes the new choice back on every press.
        loaderButton = class_5676.method_32606((TargetLoader l) -> class_2561.method_43470(l.display))
                .method_32624(TargetLoader.values())
                .method_32619(loaderChoice)
                .method_32616()
                .method_32617(col1, row1, colW, 18, class_2561.method_43471("modmigrator.label.loader"),
                        (b, v) -> loaderChoice = v);
        method_37063(loaderButton);

        nameField = new class_342(field_22793, col2, row1, colW, 18,
                class_2561.method_43471("modmigrator.label.output"));
        nameField.method_1880(48);
        nameField.method_1852(outputName);
        nameField.method_1863(s -> outputName = s);
        method_37063(nameField);

        searchButton = class_4185.method_46430(class_2561.method_43471("modmigrator.btn.search"),
                        b -> startSearch())
                .method_46434(col0, row2, colW, 20).method_46431();
        method_37063(searchButton);

        // Cycles between the Downloader.Mode values. FOLDER gets the folder label and every other
        // mode gets the zip label.
        modeButton = class_5676.method_32606((Downloader.Mode m) -> class_2561.method_43471(
                        m == Downloader.Mode.FOLDER ? "modmigrator.mode.folder" : "modmigrator.mode.zip"))
                .method_32624(Downloader.Mode.values())
                .method_32619(modeChoice)
                .method_32616()
                .method_32617(col1, row2, colW, 20, class_2561.method_43473(),
                        (b, v) -> modeChoice = v);
        method_37063(modeButton);

        // Starts with a count of 0. method_25394 replaces the label every frame with the live
        // number of picks.
        downloadButton = class_4185.method_46430(class_2561.method_43469("modmigrator.btn.download", 0),
                        b -> startDownload())
                .method_46434(col2, row2, colW, 20).method_46431();
        method_37063(downloadButton);

        method_37063(class_4185.method_46430(class_2561.method_43471("modmigrator.btn.allnone"),
                        b -> toggleAllLeft())
                .method_46434(col0, row3, colW, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("modmigrator.btn.done"),
                        b -> method_25419())
                .method_46434(col2, row3, colW, 20).method_46431());
    }

    /** Entries ticked for download that have a downloadable file, from both lists. */
    private List<ModEntry> downloadPicks() {
        // Entries from mods come before deps, and this is the order handed to Downloader.
        List<ModEntry> out = new ArrayList<>();
        for (ModEntry m : mods) {
            if (m.download && m.downloadable()) {
                out.add(m);
            }
        }
        for (ModEntry d : deps) {
            if (d.download && d.downloadable()) {
                out.add(d);
            }
        }
        return out;
    }

    private void toggleAllLeft() {
        if (searching || downloading) {
            return;
        }
        // If any entry is unticked, everything gets ticked. Only when all are already ticked are
        // they all cleared.
        boolean anyOff = mods.stream().anyMatch(m -> !m.selected);
        for (ModEntry m : mods) {
            m.selected = anyOff;
        }
    }

    /** Enable all when any is off, otherwise disable all. */
    private void toggleSection(int section) {
        // Collects only downloadable entries of the section, so manual entries are never touched
        // by a header click. If the section has none, the click does nothing.
        List<ModEntry> in = new ArrayList<>();
        for (Row r : rightRows) {
            if (!r.header && r.section == section && r.e.downloadable()) {
                in.add(r.e);
            }
        }
        if (in.isEmpty()) {
            return;
        }
        boolean anyOff = in.stream().anyMatch(e -> !e.download);
        for (ModEntry e : in) {
            e.download = anyOff;
        }
    }

    private void rebuildRight() {
        rightRows.clear();
        List<ModEntry> ok = new ArrayList<>();
        List<ModEntry> fail = new ArrayList<>();
        // Entries with PENDING or any status not listed fall through the default branch and get no
        // right-pane row. Unselected mods stay PENDING after a search, so they are left out.
        for (ModEntry m : mods) {
            switch (m.status) {
                case UPDATABLE, ALTERNATIVE -> ok.add(m);
                case NO_TARGET_BUILD, NOT_FOUND, NETWORK_ERROR -> fail.add(m);
                default -> {
                }
            }
        }
        // Each non-empty section gets a header row followed by its entries, in the order
        // updatable, dependencies, failed. An empty section gets no header.
        if (!ok.isEmpty()) {
            rightRows.add(new Row(SEC_UPDATABLE, secLabel("modmigrator.sec.updatable", ok.size())));
            for (ModEntry m : ok) {
                rightRows.add(new Row(SEC_UPDATABLE, m));
            }
        }
        if (!deps.isEmpty()) {
            rightRows.add(new Row(SEC_DEPS, secLabel("modmigrator.sec.deps", deps.size())));
            for (ModEntry d : deps) {
                rightRows.add(new Row(SEC_DEPS, d));
            }
        }
        if (!fail.isEmpty()) {
            rightRows.add(new Row(SEC_FAILED, secLabel("modmigrator.sec.failed", fail.size())));
            for (ModEntry m : fail) {
                rightRows.add(new Row(SEC_FAILED, m));
            }
        }
        // Resets the right scroll because the row count may have changed completely.
        scrollR = 0;
    }

    /**
     * Builds a section title with the count substituted and the class_124.field_1067 formatting
     * applied.
     */
    private static class_2561 secLabel(String key, int count) {
        return class_2561.method_43469(key, count).method_27692(class_124.field_1067);
    }

    private void startSearch() {
        if (searching || downloading) {
            return;
        }
        // The text is read from the widget and trimmed, so an input of only spaces is treated as
        // empty and the search is refused.
        String version = versionField.method_1882().trim();
        if (version.isEmpty()) {
            message = class_2561.method_43471("modmigrator.msg.enter_version");
            return;
        }

        List<ModEntry> selected = new ArrayList<>();
        for (ModEntry m : mods) {
            if (m.selected) {
                selected.add(m);
            }
        }
        if (selected.isEmpty()) {
            message = class_2561.method_43471("modmigrator.msg.no_selection");
            return;
        }

        // Loader and key are read here on the calling thread, so the worker works with fixed
        // values even if the button changes during the search.
        TargetLoader loader = loaderButton.method_32603();
        String cfKey = Config.curseForgeKey();

        // Flags are set before the thread starts, so the guards above reject a second click
        // straight away.
        searching = true;
        searched = false;
        deps.clear();
        rightRows.clear();
        // Resets every mod, including unselected ones, so stale results and download ticks from an
        // earlier search cannot leak into the new one.
        for (ModEntry m : mods) {
            m.status = ModEntry.Status.PENDING;
            m.detail = class_2561.method_43473();
            m.dl = ModEntry.DlState.NONE;
            m.dlDetail = class_2561.method_43473();
            m.source = ModEntry.Source.NONE;
            m.downloadUrl = null;
            m.newVersion = null;
            m.altName = null;
            m.download = false;
        }
        message = class_2561.method_43469("modmigrator.msg.searching", selected.size());

        // Worker thread. It only calls MigrationSearch.run and hands the outcome back through
        // execute, so list and field updates happen in applyResult or applyFailure rather than on
        // the worker.
        Thread t = new Thread(() -> {
            try {
                MigrationSearch.Result r = MigrationSearch.run(selected, loader, version, cfKey);
                class_310.method_1551().execute(() -> applyResult(r));
            } catch (Exception e) {
                class_310.method_1551().execute(() -> applyFailure(selected, e));
            }
        }, "ModMigrator-Search");
        // Marked as a daemon so that a search still running does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private void applyResult(MigrationSearch.Result r) {
        deps.clear();
        deps.addAll(r.deps);
        // Notes are joined with " · ". For example, notes A and B give the message "A · B", and no
        // notes clears the message.
        if (r.notes.isEmpty()) {
            message = class_2561.method_43473();
        } else {
            class_5250 msg = null;
            for (class_2561 note : r.notes) {
                if (msg == null) {
                    msg = note.method_27661();
                } else {
                    msg.method_27693(" · ").method_10852(note);
                }
            }
            message = msg;
        }
        // The flags are cleared before rebuildRight, so the next frame's button states and the
        // list rebuild agree.
        searching = false;
        searched = true;
        rebuildRight();
        clampScrolls();
    }

    private void applyFailure(List<ModEntry> selected, Exception e) {
        // Every entry that was searched is marked NETWORK_ERROR with the same reason, so all of
        // them land in the failed section.
        class_2561 reason = ModrinthApi.describe(e);
        for (ModEntry m : selected) {
            m.status = ModEntry.Status.NETWORK_ERROR;
            m.detail = reason;
        }
        message = class_2561.method_43469("modmigrator.msg.search_failed", reason);
        searching = false;
        searched = true;
        rebuildRight();
    }

    private void startDownload() {
        // Downloads need a finished search and no active search or download.
        if (searching || downloading || !searched) {
            return;
        }
        List<ModEntry> picks = downloadPicks();
        if (picks.isEmpty()) {
            return;
        }
        downloading = true;
        // The message callback replaces the status line. The completion callback clears
        // downloading, which re-enables the buttons and list clicks.
        Downloader.start(picks, modeButton.method_32603(), nameField.method_1882(), c -> message = c,
                () -> downloading = false);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Recomputed every frame, so the label and the enabled state follow each tick and untick.
        int picks = downloadPicks().size();
        downloadButton.method_25355(class_2561.method_43469("modmigrator.btn.download", picks));
        // The download button needs a finished search, no active work and at least one pick.
        // Search is disabled only while work is running.
        downloadButton.field_22763 = searched && !searching && !downloading && picks > 0;
        searchButton.field_22763 = !searching && !downloading;

        super.method_25394(g, mouseX, mouseY, delta);

        g.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFF);
        g.method_27534(field_22793, message, field_22789 / 2, 20, 0xC0C0C0);

        renderLeftPane(g, mouseX, mouseY);
        renderRightPane(g, mouseX, mouseY);

        int labelY = field_22790 - 98;
        g.method_27535(field_22793, class_2561.method_43471("modmigrator.label.version"),
                leftX0, labelY, 0xA0A0A0);
        // (rightX1 - leftX0 + 6) / 3 equals colW + gap for the panel width, so the label lines up
        // with the second column. With a width of 720 this gives 67 + 242 = 309.
        g.method_27535(field_22793, class_2561.method_43471("modmigrator.label.loader"),
                leftX0 + (rightX1 - leftX0 + 6) / 3, labelY, 0xA0A0A0);
        g.method_27535(field_22793, class_2561.method_43471("modmigrator.label.output"),
                leftX0 + 2 * (rightX1 - leftX0 + 6) / 3, labelY, 0xA0A0A0);

        g.method_27534(field_22793,
                class_2561.method_43469("modmigrator.msg.selected_count", picks),
                field_22789 / 2, field_22790 - 32, 0x808080);
    }

    /**
     * Draws a pane backdrop, a darker header band of height HEADER_H, and thin light lines at the
     * top and bottom edges, then the header text.
     */
    private void panel(class_332 g, int x0, int x1, class_2561 header) {
        g.method_25294(x0, listTop, x1, listBottom, 0x66000000);
        g.method_25294(x0, listTop, x1, listTop + HEADER_H, 0x50000000);
        g.method_25294(x0, listTop, x1, listTop + 1, 0x40FFFFFF);
        g.method_25294(x0, listBottom - 1, x1, listBottom, 0x40FFFFFF);
        g.method_27535(field_22793, header, x0 + 5, listTop + 3, 0xE0E0E0);
    }

    private void renderLeftPane(class_332 g, int mouseX, int mouseY) {
        panel(g, leftX0, leftX1, class_2561.method_43469("modmigrator.pane.installed", mods.size()));
        int innerTop = listTop + HEADER_H;
        // Clamped every frame, so a resize or a list change never leaves the offset past the end.
        clampScrolls();
        g.method_44379(leftX0, innerTop, leftX1, listBottom);
        // The first row starts scrollL pixels above the area below the header.
        int y = innerTop - (int) scrollL;
        for (int i = 0; i < mods.size(); i++) {
            // Draws a row only if some part of it falls inside the visible range. Rows are still
            // counted so that y stays correct.
            if (y + ROW_H >= innerTop && y <= listBottom) {
                renderLeftRow(g, mods.get(i), i, y, mouseX, mouseY);
            }
            y += ROW_H;
        }
        g.method_44380();
        scrollbar(g, leftX1, mods.size(), scrollL);
    }

    private void renderRightPane(class_332 g, int mouseX, int mouseY) {
        panel(g, rightX0, rightX1, class_2561.method_43471("modmigrator.pane.results"));
        int innerTop = listTop + HEADER_H;
        // Before any search the pane shows a centred hint and no scrollbar.
        if (rightRows.isEmpty()) {
            g.method_27534(field_22793, class_2561.method_43471("modmigrator.pane.hint"),
                    (rightX0 + rightX1) / 2, (innerTop + listBottom) / 2 - 4, 0x707070);
            return;
        }
        g.method_44379(rightX0, innerTop, rightX1, listBottom);
        int y = innerTop - (int) scrollR;
        for (int i = 0; i < rightRows.size(); i++) {
            if (y + ROW_H >= innerTop && y <= listBottom) {
                Row row = rightRows.get(i);
                if (row.header) {
                    renderSectionHeader(g, row, y);
                } else {
                    renderRightRow(g, row.e, i, y, mouseX, mouseY);
                }
            }
            y += ROW_H;
        }
        g.method_44380();
        scrollbar(g, rightX1, rightRows.size(), scrollR);
    }

    private void scrollbar(class_332 g, int paneRight, int rows, double scroll) {
        // Worked example: field_22790 = 480 gives listBottom = 376 and view = 376 - 48 = 328.
        // Twenty rows give content = 560, which exceeds the view, so a bar is drawn.
        int view = listBottom - (listTop + HEADER_H);
        int content = rows * ROW_H;
        if (content <= view) {
            return;
        }
        int x = paneRight - 4;
        g.method_25294(x, listTop + HEADER_H, paneRight - 1, listBottom, 0x33FFFFFF);
        // The thumb is proportional to the visible share with a minimum of 12 pixels. In the
        // example, 328 * 328 / 560 = 192.
        int thumbH = Math.max(12, view * view / content);
        // The thumb position scales with scroll over the maximum scroll. With scroll 116 of 232,
        // thumbY = 48 + (136 * 0.5) = 116.
        int thumbY = listTop + HEADER_H + (int) ((view - thumbH) * (scroll / (content - view)));
        g.method_25294(x, thumbY, paneRight - 1, thumbY + thumbH, 0xAAFFFFFF);
    }

    private static int sectionAccent(int section) {
        return switch (section) {
            case SEC_UPDATABLE -> 0xFF55FF55;
            case SEC_DEPS -> 0xFFB89CF6;
            default -> 0xFFFF5555;
        };
    }

    private void renderSectionHeader(class_332 g, Row row, int y) {
        // Tinted band with a coloured accent bar on its left edge.
        g.method_25294(rightX0, y + 3, rightX1 - 6, y + ROW_H - 3, 0x28FFFFFF);
        g.method_25294(rightX0, y + 3, rightX0 + 3, y + ROW_H - 3, sectionAccent(row.section));
        g.method_27535(field_22793, row.label, rightX0 + 8, y + 10, 0xFFFFFF);

        // The failed section draws no toggle hint.
        if (row.section != SEC_FAILED) {
            class_2561 hint = class_2561.method_43471("modmigrator.sec.toggle");
            int w = field_22793.method_27525(hint);
            g.method_27535(field_22793, hint, rightX1 - 10 - w, y + 10, 0x707070);
        }
    }

    /** Draws the local icon when available, otherwise a coloured letter placeholder. */
    private void drawIconOrAvatar(class_332 g, ModEntry e, boolean useLocalIcon, int x, int y) {
        // A row that may show the installed mod's icon takes the letter of its own name too.
        String title = useLocalIcon ? e.name : e.displayTitle();
        if (useLocalIcon) {
            IconCache.Icon icon = IconCache.get(e.id);
            if (icon != null) {
                g.method_25293(icon.location(), x, y, 20, 20, 0, 0, icon.width(), icon.height(),
                        icon.width(), icon.height());
                return;
            }
        }
        // floorMod keeps the index between 0 and 7 even for a negative hash. For example, a hash
        // of -3 gives index 5.
        int color = AVATAR_PALETTE[Math.floorMod(title.hashCode(), AVATAR_PALETTE.length)];
        g.method_25294(x, y, x + 20, y + 20, color);
        g.method_25294(x, y, x + 20, y + 1, 0x40000000);
        g.method_25294(x, y + 19, x + 20, y + 20, 0x40000000);
        // An empty title shows "?" instead of failing on substring.
        String letter = title.isEmpty() ? "?" : title.substring(0, 1).toUpperCase();
        g.method_27534(field_22793, class_2561.method_43470(letter), x + 10, y + 6, 0xFFFFFF);
    }

    private void renderLeftRow(class_332 g, ModEntry m, int index, int y, int mouseX, int mouseY) {
        if ((index % 2) == 0) {
            g.method_25294(leftX0, y, leftX1 - 6, y + ROW_H, 0x14FFFFFF);
        }
        // The top bound is raised to the pane's inner top, so a row scrolled partly under the
        // header is not highlighted through it.
        boolean hovered = mouseX >= leftX0 && mouseX <= leftX1 - 6
                && mouseY >= Math.max(y, listTop + HEADER_H) && mouseY < Math.min(y + ROW_H, listBottom);
        if (hovered) {
            g.method_25294(leftX0, y, leftX1 - 6, y + ROW_H, 0x22FFFFFF);
        }

        checkbox(g, leftX0 + 4, y + 8, m.selected, true);
        drawIconOrAvatar(g, m, true, leftX0 + 20, y + 4);

        int textX = leftX0 + 44;
        int textW = leftX1 - 12 - textX;
        // After a search, a small status-coloured square is drawn at the right edge, and 8 pixels
        // of text width are given up for it. With the example bounds the width drops from 246 to
        // 238.
        if (m.status != ModEntry.Status.PENDING) {
            g.method_25294(leftX1 - 11, y + 12, leftX1 - 7, y + 16, statusColor(m.status));
            textW -= 8;
        }
        g.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(m.name, textW)),
                textX, y + 4, 0xFFFFFF);
        g.method_27535(field_22793,
                class_2561.method_43470(field_22793.method_27523(m.version + " · " + m.id, textW)),
                textX, y + 15, 0x909090);
    }

    private void renderRightRow(class_332 g, ModEntry e, int index, int y, int mouseX, int mouseY) {
        if ((index % 2) == 0) {
            g.method_25294(rightX0, y, rightX1 - 6, y + ROW_H, 0x14FFFFFF);
        }
        boolean hovered = mouseX >= rightX0 && mouseX <= rightX1 - 6
                && mouseY >= Math.max(y, listTop + HEADER_H) && mouseY < Math.min(y + ROW_H, listBottom);
        if (hovered) {
            g.method_25294(rightX0, y, rightX1 - 6, y + ROW_H, 0x22FFFFFF);
        }

        // Only downloadable entries get a checkbox, which matches the rule that clicks toggle
        // download only for them.
        if (e.downloadable()) {
            checkbox(g, rightX0 + 4, y + 8, e.download, true);
        }

        // Dependencies and alternatives get a letter avatar instead of the local icon.
        boolean localIcon = !e.isDependency && e.altName == null;
        drawIconOrAvatar(g, e, localIcon, rightX0 + 20, y + 4);

        int rightEdge = rightX1 - 10;

        // Updatable entries without a download get an arrow that opens their website.
        boolean manual = e.status == ModEntry.Status.UPDATABLE && !e.downloadable();
        // The arrow is drawn only when there is a URL to open, and it reserves 12 pixels. The
        // click handler uses the same conditions.
        if (manual && e.websiteUrl != null) {
            g.method_27535(field_22793, class_2561.method_43470("↗"), rightEdge - 6, y + 10, 0xFF55AAFF);
            rightEdge -= 12;
        }
        // The source badge reserves 18 pixels. With rightX1 = 787, rightEdge goes from 777 to 765
        // with the arrow, then to 747 with a badge, leaving textW = 747 - 419 = 328.
        if (e.source == ModEntry.Source.MODRINTH) {
            g.method_27535(field_22793, class_2561.method_43470("MR"), rightEdge - 12, y + 10, 0xFF1BD96A);
            rightEdge -= 18;
        } else if (e.source == ModEntry.Source.CURSEFORGE) {
            g.method_27535(field_22793, class_2561.method_43470("CF"), rightEdge - 12, y + 10, 0xFFF16436);
            rightEdge -= 18;
        }

        int textX = rightX0 + 44;
        int textW = rightEdge - textX;
        g.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(e.displayTitle(), textW)),
                textX, y + 4, 0xFFFFFF);

        class_5250 sub = subtitle(e, manual);
        // After a download attempt, its detail is appended to the result subtitle.
        if (e.dl != ModEntry.DlState.NONE) {
            sub.method_27693(" · ").method_10852(e.dlDetail);
        }
        // The subtitle is flattened to a plain string so it can be cut to textW. Its colour then
        // comes only from subtitleColor.
        g.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(sub.getString(), textW)),
                textX, y + 15, subtitleColor(e));
    }

    private static class_5250 subtitle(ModEntry e, boolean manual) {
        // Dependencies show which parents need them and the found version, with "?" when no
        // version is set. A missing target build names the parents, and anything else falls back
        // to the entry's detail.
        if (e.isDependency) {
            if (e.status == ModEntry.Status.UPDATABLE) {
                class_5250 s = class_2561.method_43469("modmigrator.sub.dep",
                        e.parentNames, e.newVersion == null ? "?" : e.newVersion);
                if (manual) {
                    s.method_27693(" · ").method_10852(class_2561.method_43471("modmigrator.detail.cf_manual"));
                }
                return s;
            }
            if (e.status == ModEntry.Status.NO_TARGET_BUILD) {
                return class_2561.method_43469("modmigrator.sub.dep_missing", e.parentNames);
            }
            return e.detail.method_27661();
        }
        // Alternatives name the installed mod alongside the new version.
        if (e.altName != null) {
            return class_2561.method_43469("modmigrator.sub.alternative",
                    e.name, e.newVersion == null ? "?" : e.newVersion);
        }
        if (e.status == ModEntry.Status.UPDATABLE) {
            if (manual) {
                return class_2561.method_43471("modmigrator.detail.cf_manual").method_27661();
            }
            return class_2561.method_43469("modmigrator.sub.updatable",
                    e.version, e.newVersion == null ? "?" : e.newVersion);
        }
        return e.detail.method_27661();
    }

    private int subtitleColor(ModEntry e) {
        // Precedence: a failed or finished download overrides everything else, then manual
        // non-dependency updates are orange, then the status decides.
        if (e.dl == ModEntry.DlState.FAILED) {
            return 0xFFFF5555;
        }
        if (e.dl == ModEntry.DlState.DONE) {
            return 0xFF55FF55;
        }
        if (e.status == ModEntry.Status.UPDATABLE && !e.downloadable() && !e.isDependency) {
            return 0xFFFFAA55;
        }
        return switch (e.status) {
            case UPDATABLE -> e.isDependency ? 0xFFB89CF6 : 0xFF7FD98A;
            case ALTERNATIVE -> 0xFF6FC7F2;
            default -> statusColor(e.status);
        };
    }

    private static int statusColor(ModEntry.Status s) {
        return switch (s) {
            case UPDATABLE -> 0xFF55FF55;
            case ALTERNATIVE -> 0xFF55CCFF;
            case NO_TARGET_BUILD -> 0xFFFFAA00;
            case NOT_FOUND, NETWORK_ERROR -> 0xFFFF5555;
            default -> 0xFF707070;
        };
    }

    /**
     * Draws a 12-pixel square with a 1-pixel frame and, when checked, a 6-pixel green fill inset
     * by 3.
     */
    private void checkbox(class_332 g, int x, int y, boolean checked, boolean enabled) {
        int frame = enabled ? 0xFF808080 : 0xFF505050;
        g.method_25294(x, y, x + 12, y + 12, 0xFF303030);
        g.method_25294(x, y, x + 12, y + 1, frame);
        g.method_25294(x, y + 11, x + 12, y + 12, frame);
        g.method_25294(x, y, x + 1, y + 12, frame);
        g.method_25294(x + 11, y, x + 12, y + 12, frame);
        if (checked) {
            g.method_25294(x + 3, y + 3, x + 9, y + 9, 0xFF40C040);
        }
    }

    private void clampScrolls() {
        int view = listBottom - (listTop + HEADER_H);
        // The maximum offset is content minus view. When the content fits, this is negative and
        // clamp turns it into 0.
        scrollL = clamp(scrollL, mods.size() * ROW_H - view);
        scrollR = clamp(scrollR, rightRows.size() * ROW_H - view);
    }

    private static double clamp(double v, double max) {
        if (max < 0) {
            max = 0;
        }
        // Negative offsets go to 0, and anything above max is capped.
        return v < 0 ? 0 : Math.min(v, max);
    }

    private boolean inPane(double x, double y, int x0, int x1) {
        // Bounds are inclusive and start below the header, so clicks on the header band never map
        // to a row.
        return x >= x0 && x <= x1 && y >= listTop + HEADER_H && y <= listBottom;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets get the click first. Only unclaimed left-button clicks reach the lists, and none
        // do while work is running.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0 || searching || downloading) {
            return false;
        }

        if (inPane(mouseX, mouseY, leftX0, leftX1)) {
            // Worked example: mouseY = 100, listTop = 34 and scrollL = 56 give (100 - 48 + 56) /
            // 28 = 3, the fourth mod.
            int index = (int) ((mouseY - listTop - HEADER_H + scrollL) / ROW_H);
            if (index >= 0 && index < mods.size()) {
                ModEntry m = mods.get(index);
                m.selected = !m.selected;
                return true;
            }
        }

        if (inPane(mouseX, mouseY, rightX0, rightX1)) {
            int index = (int) ((mouseY - listTop - HEADER_H + scrollR) / ROW_H);
            if (index >= 0 && index < rightRows.size()) {
                Row row = rightRows.get(index);
                if (row.header) {
                    // Clicking a section header toggles the whole section instead of a single row.
                    toggleSection(row.section);
                    return true;
                }
                ModEntry e = row.e;
                boolean manual = e.status == ModEntry.Status.UPDATABLE && !e.downloadable();
                // The hit area covers the last 24 pixels of the pane, which includes the arrow
                // drawn at rightX1 - 16.
                if (manual && e.websiteUrl != null && mouseX >= rightX1 - 24) {
                    try {
                        // Any error while opening the link is ignored, but the click is still
                        // consumed.
                        class_156.method_668().method_673(URI.create(e.websiteUrl));
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                // Non-downloadable rows still consume the click without changing anything.
                if (e.downloadable()) {
                    e.download = !e.download;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inPane(mouseX, mouseY, leftX0, leftX1)) {
            // One wheel notch moves one row. Positive scrollY scrolls up because it lowers the
            // offset.
            scrollL -= scrollY * ROW_H;
            clampScrolls();
            return true;
        }
        if (inPane(mouseX, mouseY, rightX0, rightX1)) {
            scrollR -= scrollY * ROW_H;
            clampScrolls();
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25419() {
        // Hands the stored parent to field_22787.method_1507.
        field_22787.method_1507(parent);
    }

    /**
     * One right-pane row: either a section header or a mod entry.
     */
    @Environment(EnvType.CLIENT)
    private static final class Row {
        /**
         * A header has a label and no entry, and an entry row has an entry and no label. The
         * header flag tells the two apart, and section is set in both.
         */
        final boolean header;
        final int section;
        final class_2561 label;
        final ModEntry e;

        Row(int section, class_2561 label) {
            this.header = true;
            this.section = section;
            this.label = label;
            this.e = null;
        }

        Row(int section, ModEntry e) {
            this.header = false;
            this.section = section;
            this.label = null;
            this.e = e;
        }
    }
}
