package com.evtator.bookkit.content;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A guide item of an exported content mod, read from {@code bookkit/guides/<itemId>.json} at the
 * root of its jar, as the exporter writes it.
 */
public class GuideDefinition {

    /** Definitions of a higher format version are skipped. */
    public static final int CURRENT_FORMAT = 1;

    @SerializedName("bookkit_format_version")
    public int formatVersion = 1;
    @SerializedName("id")
    public String id;
    /** The book it opens, {@code <modId>:<bookId>}. */
    @SerializedName("book")
    public String book;
    @SerializedName("display_name")
    public String displayName;
    @SerializedName("tooltip_lines")
    public List<String> tooltipLines;
    @SerializedName("glow")
    public boolean glow;

    /**
     * The guide item id of a book: the book id itself, which already keeps to the
     * {@code [a-z0-9_]{1,40}} that the guide texture upload needs.
     */
    public static String itemIdFor(String bookId) {
        return bookId;
    }
}
