// Stand-in for Minecraft's Items: a small list of common vanilla items (not the game's whole list).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Items {
    private static final String[] ITEM_IDS = {"book", "writable_book", "written_book", "enchanted_book", "paper",
            "stick", "coal", "charcoal", "iron_ingot", "gold_ingot", "copper_ingot", "netherite_ingot", "diamond",
            "emerald", "redstone", "lapis_lazuli", "quartz", "apple", "bread", "leather", "feather", "ink_sac",
            "string", "compass", "clock", "map", "bucket", "water_bucket", "wooden_pickaxe", "stone_pickaxe",
            "iron_pickaxe", "diamond_pickaxe", "netherite_pickaxe", "diamond_sword", "netherite_sword",
            "iron_sword", "bow", "arrow", "ender_pearl", "blaze_rod", "glowstone_dust", "slime_ball", "bone",
            "netherite_upgrade_smithing_template", "raw_iron", "raw_gold", "gunpowder", "flint", "wheat", "egg"};

    public static final Item AIR = register("air", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item BOOK = register("book", 64);

    static {
        for (String id : Blocks.IDS) {
            registerIfAbsent(id);
        }
        for (String id : ITEM_IDS) {
            registerIfAbsent(id);
        }
    }

    private static void registerIfAbsent(String id) {
        if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("minecraft", id))) {
            register(id, 64);
        }
    }

    private static Item register(String id, int stackSize) {
        // Every item here stacks to 64, unlike the game, where tools stack to 1 and some items to
        // 16.
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", id),
                new Item(new Item.Properties().stacksTo(stackSize)));
    }

    public static void bootstrap() {
    }
}
