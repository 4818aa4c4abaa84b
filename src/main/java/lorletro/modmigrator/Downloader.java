/*
 * Saves a list of ModEntry jars into a folder or zip chosen by the user, working on a daemon
 * thread launched by start. run shows the native dialog, gives each entry a unique file name by
 * index, then submits one task per entry to a fixed pool of four threads. Each task downloads with
 * one retry and writes its bytes either into the folder or, under a shared lock, into a zip built
 * as a .part file. Per-entry dl state and progress messages are posted through mc.execute, and
 * onFinish is posted at the end of the cancel, completion and fatal-error paths.
 */
package lorletro.modmigrator;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Downloads each {@link ModEntry}'s resolved jar — 4 files in parallel, with a
 * single retry on failure and a cancellable save dialog — saving either as a
 * folder or a zip. One background thread drives a small worker pool, each
 * entry's {@code dl} state is updated, and every retrieved file is fully held
 * in memory before any disk write (for zip) so a timeout can never leave a
 * half-entry in the archive.
 */
@Environment(EnvType.CLIENT)
public final class Downloader {

    /**
     * A fixed pool size, so at most four downloads run at once.
     */
    private static final int THREADS = 4;
    private static final int TRIES = 2; // 1 attempt + 1 retry

    @Environment(EnvType.CLIENT)
    public enum Mode { FOLDER, ZIP }

    private Downloader() {}

    /**
     * Returns at once; all dialog, network and disk work happens on the new daemon thread, which
     * does not keep the JVM alive at exit.
     */
    public static void start(List<ModEntry> items, Mode mode, String rawName,
                             Consumer<class_2561> setMessage, Runnable onFinish) {
        Thread t = new Thread(() -> run(items, mode, rawName, setMessage, onFinish), "ModMigrator-Download");
        t.setDaemon(true);
        t.start();
    }

    private static void run(List<ModEntry> items, Mode mode, String rawName,
                            Consumer<class_2561> setMessage, Runnable onFinish) {
        class_310 mc = class_310.method_1551();
        // The raw name becomes a folder name or a zip file name, so reserved characters are
        // replaced first.
        String name = sanitize(rawName);
        String home = System.getProperty("user.home", ".") + File.separator;

        try {
            Path folderOut = null;
            Path zipFinal = null;
            Path zipTemp = null;

            if (mode == Mode.FOLDER) {
                String base = TinyFileDialogs.tinyfd_selectFolderDialog(
                        class_1074.method_4662("modmigrator.dialog.folder"), home);
                // A null result means the dialog was closed without a choice; cancel reports this
                // and still runs onFinish.
                if (base == null) { cancel(mc, setMessage, onFinish); return; }
                folderOut = Path.of(base).resolve(name);
                Files.createDirectories(folderOut);
            } else {
                String sel;
                // The filter pattern is allocated on the LWJGL memory stack, which is freed when
                // this try block ends, so the dialog has to be called inside it.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.zip"));
                    filters.flip();
                    sel = TinyFileDialogs.tinyfd_saveFileDialog(
                            class_1074.method_4662("modmigrator.dialog.zip"), home + name + ".zip",
                            filters, "Zip (*.zip)");
                }
                if (sel == null) { cancel(mc, setMessage, onFinish); return; }
                // Appends .zip when it is missing; the check ignores case, so NAME.ZIP is kept as
                // typed.
                if (!sel.toLowerCase().endsWith(".zip")) sel = sel + ".zip";
                zipFinal = Path.of(sel);
                if (zipFinal.getParent() != null) Files.createDirectories(zipFinal.getParent());
                // The archive is written to name.zip.part and moved over the chosen path only at
                // the end, so a run in which no download succeeds leaves any existing file
                // untouched.
                zipTemp = zipFinal.resolveSibling(zipFinal.getFileName() + ".part");
            }

            int total = items.size();
            // Resolve unique file names up front (deterministic, keyed to entry index).
            Set<String> used = new HashSet<>();
            // Names are resolved before any task runs, in list order, so duplicates get the same
            // suffixes on every run whichever download finishes first.
            List<String> names = new ArrayList<>(total);
            for (ModEntry e : items) {
                // Entries without a fileName fall back to the sanitized display name plus .jar.
                String n = e.fileName != null ? sanitize(e.fileName) : sanitize(e.name) + ".jar";
                names.add(uniqueName(used, n));
            }

            AtomicInteger done = new AtomicInteger();
            AtomicInteger ok = new AtomicInteger();
            AtomicInteger failed = new AtomicInteger();

            ZipOutputStream zos = zipTemp != null
                    ? new ZipOutputStream(Files.newOutputStream(zipTemp)) : null;
            // ZipOutputStream is not safe for concurrent use, so all entry writes share this lock,
            // and each entry is written whole (putNextEntry, write, closeEntry) while the lock is
            // held.
            Object zipLock = new Object();
            // Pool threads are daemons too, so a stuck download cannot block JVM shutdown.
            ExecutorService pool = Executors.newFixedThreadPool(THREADS, r -> {
                Thread th = new Thread(r, "ModMigrator-DL");
                th.setDaemon(true);
                return th;
            });

            try {
                List<Future<?>> futures = new ArrayList<>(total);
                for (int i = 0; i < total; i++) {
                    final ModEntry e = items.get(i);
                    final String fileName = names.get(i);
                    // Copied into a final local so the lambda can capture it; it is null in zip
                    // mode, where the zos branch runs instead.
                    final Path outDir = folderOut;
                    futures.add(pool.submit(() -> {
                        // ModEntry state changes are handed to mc.execute rather than set from the
                        // pool thread.
                        mc.execute(() -> {
                            e.dl = ModEntry.DlState.RUNNING;
                            e.dlDetail = class_2561.method_43471("modmigrator.dl.downloading");
                        });
                        try {
                            // The whole file is held in memory before anything is written, so a
                            // failed or timed-out download never leaves a partial zip entry or
                            // file.
                            byte[] bytes = fetchWithRetry(e.downloadUrl);
                            if (zos != null) {
                                synchronized (zipLock) {
                                    zos.putNextEntry(new ZipEntry(fileName));
                                    zos.write(bytes);
                                    zos.closeEntry();
                                }
                            } else {
                                Files.write(outDir.resolve(fileName), bytes);
                            }
                            ok.incrementAndGet();
                            // done counts finished tasks of both outcomes; it is read into a local
                            // here because the lambda below runs later and must show the count at
                            // this moment, such as 3 of 10.
                            int d = done.incrementAndGet();
                            mc.execute(() -> {
                                e.dl = ModEntry.DlState.DONE;
                                e.dlDetail = class_2561.method_43471("modmigrator.dl.done");
                                setMessage.accept(class_2561.method_43469(
                                        "modmigrator.msg.dl_progress", d, total));
                            });
                        } catch (Exception ex) {
                            failed.incrementAndGet();
                            int d = done.incrementAndGet();
                            // describe runs on the worker thread, and only the resulting text is
                            // passed to the UI update.
                            class_2561 why = ModrinthApi.describe(ex);
                            mc.execute(() -> {
                                e.dl = ModEntry.DlState.FAILED;
                                e.dlDetail = class_2561.method_43469("modmigrator.dl.failed", why);
                                setMessage.accept(class_2561.method_43469(
                                        "modmigrator.msg.dl_progress", d, total));
                            });
                        }
                    }));
                }
                // Waits for every task; exceptions are ignored here because each task catches its
                // own and marks the entry FAILED.
                for (Future<?> f : futures) {
                    try { f.get(); } catch (Exception ignored) {}
                }
            } finally {
                // Runs even if submission throws, so the pool is shut down and the zip stream
                // closed before the .part file is moved or deleted.
                pool.shutdown();
                if (zos != null) { try { zos.close(); } catch (Exception ignored) {} }
            }

            if (zipTemp != null) {
                // Keeps the zip when at least one entry succeeded, replacing any file already at
                // the chosen path; with no successes, the empty archive is deleted.
                if (ok.get() > 0) {
                    Files.move(zipTemp, zipFinal, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.deleteIfExists(zipTemp);
                }
            }

            int fOk = ok.get();
            int fFailed = failed.get();
            boolean zipped = zipFinal != null;
            // Exactly one of zipFinal and folderOut is non-null here, because each mode branch
            // sets only its own.
            String where = (zipped ? zipFinal : folderOut).toString();
            mc.execute(() -> {
                // There are three outcomes: none succeeded, all succeeded, or a mix that shows
                // both counts, such as 7 saved and 2 failed.
                if (fOk == 0) {
                    setMessage.accept(class_2561.method_43471("modmigrator.msg.dl_all_failed"));
                } else if (fFailed == 0) {
                    setMessage.accept(class_2561.method_43469(
                            zipped ? "modmigrator.msg.saved_zip" : "modmigrator.msg.saved_folder",
                            fOk, where));
                } else {
                    setMessage.accept(class_2561.method_43469("modmigrator.msg.download_mixed",
                            fOk, fFailed, where));
                }
                onFinish.run();
            });
        } catch (Exception fatal) {
            // Covers failures outside the individual downloads, such as creating the target
            // folder, opening the .part file or moving it into place.
            class_2561 why = ModrinthApi.describe(fatal);
            mc.execute(() -> {
                setMessage.accept(class_2561.method_43469("modmigrator.dl.failed", why));
                onFinish.run();
            });
        }
    }

    private static void cancel(class_310 mc, Consumer<class_2561> setMessage, Runnable onFinish) {
        mc.execute(() -> {
            setMessage.accept(class_2561.method_43471("modmigrator.msg.save_cancelled"));
            onFinish.run();
        });
    }

    /** Fetches bytes, retrying once on any failure (network, timeout, non-200). */
    private static byte[] fetchWithRetry(String url) throws Exception {
        Exception last = null;
        // TRIES is 2, so a URL is fetched at most twice, and the last exception is rethrown if
        // both attempts fail.
        for (int a = 0; a < TRIES; a++) {
            try {
                return fetch(url);
            } catch (Exception ex) {
                last = ex;
            }
        }
        throw last;
    }

    private static byte[] fetch(String url) throws Exception {
        // The ten-minute timeout applies to each attempt separately, so one URL can take up to
        // twenty minutes before it counts as failed.
        HttpRequest request = HttpRequest.newBuilder(safeUri(url))
                .header("User-Agent", "modmaker/modmigrator/2.0.0 (Minecraft mod; migration checker)")
                .timeout(Duration.ofMinutes(10))
                .GET()
                .build();
        HttpResponse<byte[]> response = ModrinthApi.CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Only 200 counts as success, unlike the CurseForge client, which accepts any 2xx.
        if (response.statusCode() != 200) {
            throw new ModrinthApi.ApiException("modmigrator.err.dl_http", response.statusCode());
        }
        return response.body();
    }

    /** Encodes non-ASCII / unsafe characters in a URL before parsing to a URI. */
    private static URI safeUri(String url) throws Exception {
        try {
            // A well-formed URL is used unchanged.
            return new URI(url);
        } catch (URISyntaxException ex) {
            URL u = new URL(url);
            // The multi-argument URI constructor percent-encodes characters that the single-string
            // parser rejects, so a space in the path becomes %20; any fragment is dropped.
            return new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null);
        }
    }

    private static String sanitize(String s) {
        // Replaces path separators and other characters reserved in Windows file names, so a/b:c
        // becomes a_b_c.
        String out = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // Stops names that would resolve to the current or parent directory: . becomes _ and ..
        // becomes __.
        if (out.equals(".") || out.equals("..")) out = out.replace('.', '_');
        // A name that is empty after trimming falls back to mods.
        return out.isEmpty() ? "mods" : out;
    }

    private static String uniqueName(Set<String> used, String name) {
        // The first use of a name returns it unchanged.
        if (used.add(name)) return name;
        int dot = name.lastIndexOf('.');
        // Splits at the last dot only when it is not the first character, so .hidden counts as
        // having no extension and becomes .hidden (2).
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Counts up from 2 until a free name is found: a second sodium.jar becomes sodium (2).jar
        // and a third becomes sodium (3).jar.
        for (int i = 2; ; i++) {
            String candidate = base + " (" + i + ")" + ext;
            if (used.add(candidate)) return candidate;
        }
    }
}
