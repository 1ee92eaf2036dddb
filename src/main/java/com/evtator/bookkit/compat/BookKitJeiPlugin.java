/*
 * Feeds BookKit content into JEI information pages. It adds one entry per registered guide item,
 * showing the guide name and tooltip lines. It also adds one entry per item referenced on book
 * pages, listing where that item appears. Page references from all loaded books are first gathered
 * into per-item lists, then each list is registered once. Each item shows up to three references,
 * each with an excerpt capped at 200 characters.
 */
package com.evtator.bookkit.compat;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookRegistry;
import com.evtator.bookkit.client.screen.RichText;
import com.evtator.bookkit.content.BookKitContentRegistry;
import com.evtator.bookkit.content.BookKitProject;
import com.evtator.bookkit.content.GuideDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@JeiPlugin
public class BookKitJeiPlugin implements IModPlugin {
    /**
     * References past this limit are still counted in refs but add no lines.
     */
    private static final int MAX_ENTRIES_PER_ITEM = 3;
    /**
     * Serves both as the point where text collection stops and as the cut length for the final
     * excerpt.
     */
    private static final int MAX_EXCERPT = 200;

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("bookkit", "jei");
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registerGuideItemInfo(registration);
        registerItemPageInfo(registration);
    }

    private void registerGuideItemInfo(IRecipeRegistration registration) {
        for (BookKitProject project : BookKitContentRegistry.getProjects()) {
            // The index walk stops at the shorter of the two lists, so a definition without a
            // matching registered item, or the reverse, is skipped rather than indexed out of
            // range.
            for (int i = 0; i < project.registeredGuides.size() && i < project.guideDefinitions.size(); i++) {
                GuideDefinition def = project.guideDefinitions.get(i);
                ItemStack stack = new ItemStack(project.registeredGuides.get(i).get());
                List<Component> lines = new ArrayList<>();
                // Falls back to the raw id when the guide has no display name; this bold line is
                // followed by the tooltip lines in grey italics.
                lines.add(Component.literal(def.displayName == null ? def.id : def.displayName)
                        .withStyle(ChatFormatting.BOLD));
                if (def.tooltipLines != null) {
                    for (String line : def.tooltipLines) {
                        lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY,
                                ChatFormatting.ITALIC));
                    }
                }
                registration.addIngredientInfo(stack, VanillaTypes.ITEM_STACK,
                        lines.toArray(new Component[0]));
            }
        }
    }

    private void registerItemPageInfo(IRecipeRegistration registration) {
        // byItem collects the JEI lines per item, and refs counts every page reference seen,
        // including those past the limit.
        Map<Item, List<Component>> byItem = new HashMap<>();
        Map<Item, Integer> refs = new HashMap<>();
        for (Map.Entry<ResourceLocation, BookDefinition> entry : BookRegistry.entries()) {
            BookDefinition book = entry.getValue();
            if (book == null || book.chapters == null) continue;
            for (BookDefinition.Chapter chapter : book.chapters) {
                for (BookDefinition.Page page : chapter.pages) {
                    if (page.blocks == null) continue;
                    List<Item> pageItems = new ArrayList<>();
                    StringBuilder text = new StringBuilder();
                    for (BookDefinition.Block block : page.blocks) {
                        // Only item and text blocks are read; blocks of any other type are
                        // ignored.
                        if ("item".equals(block.type)) {
                            Item item = itemOf(block.value);
                            if (item != null && item != Items.AIR) pageItems.add(item);
                        } else if ("text".equals(block.type) && block.text != null
                                && text.length() < MAX_EXCERPT) {
                            // Text stops being collected once the buffer reaches MAX_EXCERPT, but
                            // a block already started is appended whole, so the buffer can
                            // overshoot and is cut below; joining the spans leaves their text
                            // without markup.
                            for (RichText.Span span : RichText.parse(block.text, 0)) {
                                text.append(span.text);
                            }
                            text.append(' ');
                        }
                    }
                    // A page with no resolvable item contributes nothing, and its gathered text is
                    // discarded.
                    if (pageItems.isEmpty()) continue;
                    String excerpt = text.toString().replace('\n', ' ').replace('\f', ' ').trim();
                    // Example: a 250-character excerpt is cut to its first 200 characters,
                    // trimmed, and ends with an ellipsis.
                    if (excerpt.length() > MAX_EXCERPT) {
                        excerpt = excerpt.substring(0, MAX_EXCERPT).trim() + "…";
                    }
                    // The header reads book › chapter, adding › page only when the page title is
                    // non-blank.
                    Component header = Component.literal(book.title + " › " + chapter.title
                            + (page.title != null && !page.title.isBlank() ? " › " + page.title : ""))
                            .withStyle(ChatFormatting.GOLD);
                    for (Item item : pageItems) {
                        // The list is created before the limit check, so every referenced item
                        // ends up in byItem.
                        List<Component> list = byItem.computeIfAbsent(item, k -> new ArrayList<>());
                        // References are counted, each adding a header plus an optional excerpt line.
                        if (refs.merge(item, 1, Integer::sum) > MAX_ENTRIES_PER_ITEM) continue;
                        // Reached only for the first three references to an item. The same item
                        // repeated on one page counts each time, so two item blocks for it on one
                        // page use two of the three slots.
                        list.add(header);
                        if (!excerpt.isEmpty()) list.add(Component.literal(excerpt));
                    }
                }
            }
        }
        // Registration waits until every book is scanned, so each item gets one combined info
        // entry.
        for (Map.Entry<Item, List<Component>> e : byItem.entrySet()) {
            registration.addIngredientInfo(new ItemStack(e.getKey()), VanillaTypes.ITEM_STACK,
                    e.getValue().toArray(new Component[0]));
        }
    }

    /**
     * Returns null for blank, unparsable or unregistered ids. The containsKey check keeps an
     * unknown id from resolving to the registry default item.
     */
    private static Item itemOf(String id) {
        if (id == null || id.isBlank()) return null;
        ResourceLocation rl = ResourceLocation.tryParse(id.trim());
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return null;
        return BuiltInRegistries.ITEM.get(rl);
    }
}
