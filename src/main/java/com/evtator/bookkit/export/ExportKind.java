package com.evtator.bookkit.export;

import java.util.Locale;

/** What a project is exported as: a ready-to-run mod jar, or a zip of sources. */
public enum ExportKind {
    JAR("jar"),
    ZIP("zip");

    /** The export file's extension. */
    public final String extension;

    ExportKind(String extension) {
        this.extension = extension;
    }

    /** The kind for "jar" or "zip" in any case, trimmed; null for anything else. */
    public static ExportKind parse(String text) {
        if (text == null) return null;
        String t = text.trim().toLowerCase(Locale.ROOT);
        for (ExportKind kind : values()) {
            if (kind.extension.equals(t)) return kind;
        }
        return null;
    }
}
