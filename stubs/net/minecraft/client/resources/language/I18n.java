// Stand-in for Minecraft's I18n: translations of the current language, loaded from the lang files of the resource packs.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    private static Map<String, String> language = new HashMap<>();

    public static void setLanguage(Map<String, String> translations) {
        language = new HashMap<>(translations);
    }

    public static boolean exists(String key) {
        return language.containsKey(key);
    }

    public static String get(String key, Object... args) {
        String value = language.getOrDefault(key, key);
        try {
            return args.length == 0 ? value : String.format(value, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + value;
        }
    }
}
