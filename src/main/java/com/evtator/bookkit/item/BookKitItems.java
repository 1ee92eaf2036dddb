/*
 * Registers BookKit's guide item and the BOOK data component, which holds the id string of the
 * book a stack opens, through two deferred registers. Nothing is created until register hands both
 * registers to the mod event bus. The guide stacks to one. BOOK is saved with the stack through
 * Codec.STRING and sent to clients as a UTF-8 string.
 */
package com.evtator.bookkit.item;

import com.evtator.bookkit.Bookkit;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** BookKit's guide item and the data component that names the book a guide stack opens. */
public final class BookKitItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, Bookkit.MODID);
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, Bookkit.MODID);

    public static final DeferredHolder<Item, GuideItem> GUIDE =
            ITEMS.register("guide", () -> new GuideItem(new Item.Properties().stacksTo(1)));

    /** The book id string; saved with the stack and sent to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BOOK =
            COMPONENTS.register("book", () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                    .build());

    private BookKitItems() {}

    /**
     * Both registers must be attached, or GUIDE and BOOK never get their values and calling get()
     * on them fails.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        COMPONENTS.register(modEventBus);
    }
}
