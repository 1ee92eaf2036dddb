package com.evtator.bookkit.content;

import com.evtator.bookkit.item.GuideItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

/** One loaded content mod: its guide definitions and their items, filled in the same order. */
public class BookKitProject {
    public final List<GuideDefinition> guideDefinitions = new ArrayList<>();
    public final List<DeferredHolder<Item, GuideItem>> registeredGuides = new ArrayList<>();
}
