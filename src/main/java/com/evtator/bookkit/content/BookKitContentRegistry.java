package com.evtator.bookkit.content;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.item.GuideItem;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Content mods exported by BookKit carry their guide items as {@code bookkit/guides/*.json}; this
 * registers one guide item for each, under the namespace of the book it opens.
 */
public final class BookKitContentRegistry {

    private static final Gson GSON = new Gson();
    private static final List<BookKitProject> PROJECTS = new ArrayList<>();

    private BookKitContentRegistry() {}

    /** Runs at mod construction, before the registries are filled. */
    public static void scanAndPrepareRegistries(IEventBus modEventBus) {
        PROJECTS.clear();
        Map<String, DeferredRegister<Item>> registers = new LinkedHashMap<>();
        for (IModFileInfo fileInfo : ModList.get().getModFiles()) {
            IModFile modFile = fileInfo.getFile();
            Path guides = modFile.findResource("bookkit", "guides");
            if (guides == null || !Files.isDirectory(guides)) continue;
            BookKitProject project = new BookKitProject();
            try (Stream<Path> files = Files.list(guides)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    if (!file.getFileName().toString().endsWith(".json")) continue;
                    GuideDefinition def = read(file);
                    if (def == null) continue;
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                            ResourceLocation.parse(def.book).getNamespace(), def.id);
                    DeferredRegister<Item> items = registers.computeIfAbsent(id.getNamespace(),
                            ns -> DeferredRegister.create(Registries.ITEM, ns));
                    project.registeredGuides.add(items.register(id.getPath(),
                            () -> new GuideItem(new Item.Properties().stacksTo(1), def)));
                    project.guideDefinitions.add(def);
                }
            } catch (Exception e) {
                Bookkit.LOGGER.warn("[BookKit] Guide scan failed in {}", modFile.getFileName(), e);
            }
            if (!project.guideDefinitions.isEmpty()) PROJECTS.add(project);
        }
        registers.values().forEach(register -> register.register(modEventBus));
    }

    /** The definition, or null (logged) when it can't be read, is too new or names bad ids. */
    private static GuideDefinition read(Path file) {
        try {
            GuideDefinition def = GSON.fromJson(Files.readString(file), GuideDefinition.class);
            if (def == null) return null;
            if (def.formatVersion > GuideDefinition.CURRENT_FORMAT) {
                Bookkit.LOGGER.warn("[BookKit] Skipping guide {}: format {} requires a newer BookKit version (supported: {}).",
                        file, def.formatVersion, GuideDefinition.CURRENT_FORMAT);
                return null;
            }
            ResourceLocation book = def.book == null ? null : ResourceLocation.tryParse(def.book);
            if (book == null || def.id == null || ResourceLocation.tryParse(book.getNamespace() + ":" + def.id) == null) {
                Bookkit.LOGGER.warn("[BookKit] Skipping guide {}: invalid id '{}' or book '{}'.", file, def.id, def.book);
                return null;
            }
            return def;
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not read guide {}", file, e);
            return null;
        }
    }

    public static List<BookKitProject> getProjects() {
        return PROJECTS;
    }
}
