// Stand-in for Minecraft's Blocks: a small list of common vanilla blocks (not the game's whole list).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Blocks {
    /** Vanilla block ids known to the stand-in; each also has an item of the same id. */
    public static final String[] IDS = {"air", "stone", "granite", "diorite", "andesite", "dirt", "grass_block",
            "cobblestone", "oak_planks", "spruce_planks", "birch_planks", "oak_log", "spruce_log", "birch_log",
            "sand", "gravel", "glass", "bricks", "stone_bricks", "obsidian", "glowstone", "iron_block", "gold_block",
            "diamond_block", "emerald_block", "redstone_block", "lapis_block", "coal_block", "copper_block",
            "crafting_table", "furnace", "blast_furnace", "smoker", "chest", "barrel", "bookshelf", "lectern",
            "torch", "lantern", "anvil", "enchanting_table", "hopper", "water", "lava", "white_wool", "red_wool",
            "quartz_block", "netherrack", "end_stone", "beacon", "barrier", "stonecutter", "smithing_table"};

    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");

    static {
        for (String id : IDS) {
            if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("minecraft", id))) {
                register(id);
            }
        }
    }

    private static Block register(String id) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", id), new Block());
    }

    public static void bootstrap() {
    }
}
