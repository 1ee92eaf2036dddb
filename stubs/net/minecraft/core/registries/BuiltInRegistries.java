// Stand-in for Minecraft's BuiltInRegistries, filled with a small list of common vanilla ids (see Items, Blocks, EntityType).
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BuiltInRegistries {
    private static final ResourceLocation AIR = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
    private static final ResourceLocation PIG = ResourceLocation.fromNamespaceAndPath("minecraft", "pig");

    public static final DefaultedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, AIR);
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, AIR);
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, PIG);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT, null);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new MappedRegistry<>(Registries.RECIPE_TYPE, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, null);

    /**
     * Only these six registries exist here, while Minecraft's BuiltInRegistries holds many more.
     */
    private static final List<Registry<?>> ALL =
            List.of(BLOCK, ITEM, ENTITY_TYPE, SOUND_EVENT, RECIPE_TYPE, DATA_COMPONENT_TYPE);

    static {
        // Touching each holder class registers its vanilla entries.
        Blocks.bootstrap();
        Items.bootstrap();
        EntityType.bootstrap();
        SoundEvents.bootstrap();
        RecipeType.bootstrap();
        DataComponents.bootstrap();
    }

    /** The registry that a key names, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        for (Registry<?> registry : ALL) {
            if (registry.key().location().equals(key.location())) {
                return (Registry<T>) registry;
            }
        }
        return null;
    }

    public static List<Registry<?>> all() {
        return ALL;
    }
}
