// Stand-in for Minecraft's DataComponents: the vanilla item data components the mod sets.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class DataComponents {
    /**
     * Built without codecs here, unlike Minecraft's item_name.
     */
    public static final DataComponentType<Component> ITEM_NAME = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("minecraft", "item_name"), DataComponentType.<Component>builder().build());

    public static void bootstrap() {
    }
}
