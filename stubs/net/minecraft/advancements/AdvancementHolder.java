// Stand-in for Minecraft's AdvancementHolder: an advancement known to the server, by id (criteria are not modelled).
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}
