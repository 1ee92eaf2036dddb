/*
 * Declares the mod's sound events in a deferred register under the "bookkit" namespace. register
 * must receive the mod event bus during startup so PAGE_FLIP gets registered and its holder can be
 * resolved.
 */
package com.evtator.bookkit.client;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Sound events owned by BookKit. */
public final class BookKitSounds {

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "bookkit");

    /**
     * A variable-range event's hearing distance grows with volume instead of being fixed.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PAGE_FLIP =
            SOUNDS.register("page_flip",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("bookkit", "page_flip")));

    private BookKitSounds() {
    }

    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }
}
