package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's translation lookup (not the game's code): the English texts of every
 * assets/NAMESPACE/lang/en_us.json on the class path, where a namespace is a mod id found in a
 * fabric.mod.json there. A key with no text shows as the key itself.
 */
public final class class_1074 {
    /**
     * Only %s and %N$s are filled in here, and any other specifier stays as written; the game's
     * lookup formats with String.format, which handles the other specifiers too.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");
    private static Map<String, String> texts;

    private class_1074() {}

    public static String method_4662(String key, Object... args) {
        String text = texts().getOrDefault(key, key);
        Matcher m = ARG.matcher(text);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            Object arg = index < args.length ? args[index] : "";
            String value = arg instanceof class_2561 t ? t.getString() : String.valueOf(arg);
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static synchronized Map<String, String> texts() {
        if (texts != null) return texts;
        texts = new HashMap<>();
        ClassLoader loader = class_1074.class.getClassLoader();
        try {
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                String id = read(mods.nextElement()).get("id").getAsString();
                URL lang = loader.getResource("assets/" + id + "/lang/en_us.json");
                if (lang != null) read(lang).entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("language files unreadable", e);
        }
        return texts;
    }

    private static JsonObject read(URL url) throws Exception {
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
