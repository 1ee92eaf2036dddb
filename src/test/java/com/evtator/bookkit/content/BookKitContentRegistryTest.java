/*
 * Checks that guide files found under bookkit/guides in a mod's folder turn into registered items.
 * Guide JSON is written into a temp mod folder, the mod list is set to that one folder, the scan
 * is handed a fresh event bus, and the item RegisterEvent is then posted on that bus. The
 * assertions read back the single project, the order of its guide definitions and the name,
 * tooltip and glint of the resulting item stacks.
 */
package com.evtator.bookkit.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookKitContentRegistryTest {

    /**
     * Writes one guide file into the given folder; its a_ to e_ prefix puts the files in a fixed
     * name order.
     */
    private static void guide(Path guides, String file, String json) throws Exception {
        Files.writeString(guides.resolve(file), json);
    }

    @Test
    void registersValidGuidesInOrderAndSkipsNewerFormatsAndBadIds(@TempDir Path mod) throws Exception {
        Path guides = Files.createDirectories(mod.resolve("bookkit/guides"));
        guide(guides, "a_first.json", "{\"bookkit_format_version\":1,\"id\":\"a_first\",\"book\":\"dev_pack:a_first\","
                + "\"display_name\":\"First Guide\",\"tooltip_lines\":[\"by dev\"],\"glow\":true}");
        guide(guides, "b_newer.json", "{\"bookkit_format_version\":2,\"id\":\"b_newer\",\"book\":\"dev_pack:b_newer\"}");
        guide(guides, "c_bad.json", "{\"bookkit_format_version\":1,\"id\":\"Bad Id\",\"book\":\"dev_pack:c_bad\"}");
        guide(guides, "d_bad_book.json", "{\"bookkit_format_version\":1,\"id\":\"d\",\"book\":\"Dev:Pack\"}");
        guide(guides, "e_second.json", "{\"bookkit_format_version\":1,\"id\":\"e_second\",\"book\":\"dev_pack:e_second\"}");
        // Makes the temp folder the content of the only mod file, so exactly one project is
        // expected.
        ModList.of(List.of(new ModFile("pack.jar", mod)));

        IEventBus bus = BusBuilder.builder().build();
        BookKitContentRegistry.scanAndPrepareRegistries(bus);
        // The registeredGuides suppliers are only read after this event has been posted for the
        // item registry.
        bus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));

        assertEquals(1, BookKitContentRegistry.getProjects().size());
        BookKitProject project = BookKitContentRegistry.getProjects().get(0);
        // Only the format-1 guides with a lowercase id and a valid book location remain, a_first
        // then e_second in file-name order: b_newer has format 2, c_bad has a space and a capital
        // in its id, and d_bad_book has capitals in its book location.
        assertEquals(List.of("a_first", "e_second"), project.guideDefinitions.stream().map(d -> d.id).toList());
        assertEquals(BuiltInRegistries.ITEM.get(ResourceLocation.parse("dev_pack:a_first")), project.registeredGuides.get(0).get());
        assertEquals(BuiltInRegistries.ITEM.get(ResourceLocation.parse("dev_pack:e_second")), project.registeredGuides.get(1).get());
        // A skipped newer-format guide must leave no registered item behind, as well as no
        // definition.
        assertFalse(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("dev_pack:b_newer")));

        ItemStack first = new ItemStack(project.registeredGuides.get(0).get());
        assertEquals("First Guide", first.getHoverName().getString());
        assertEquals("by dev", first.getTooltipLines().get(1).getString());
        assertTrue(first.hasFoil());
        // glow is expected to be off when the guide JSON leaves it out.
        assertFalse(new ItemStack(project.registeredGuides.get(1).get()).hasFoil());
    }
}
