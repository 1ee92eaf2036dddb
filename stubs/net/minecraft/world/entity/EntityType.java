// Stand-in for Minecraft's EntityType: a small list of common vanilla mobs (not the game's whole list).
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private static final String[] MOBS = {"pig", "cow", "sheep", "chicken", "horse", "wolf", "cat", "fox",
            "villager", "iron_golem", "zombie", "skeleton", "creeper", "spider", "enderman", "slime", "blaze",
            "ghast", "witch", "allay", "bee", "axolotl", "ender_dragon", "wither"};

    private final float width;
    private final float height;

    private EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static final EntityType<Entity> PLAYER = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("minecraft", "player"), new EntityType<>(0.6F, 1.8F));

    static {
        for (String id : MOBS) {
            // Every listed mob gets a 0.9 by 1.8 box, unlike the game, which sizes each type on
            // its own.
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", id),
                    new EntityType<>(0.9F, 1.8F));
        }
    }

    public static void bootstrap() {
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                ? Optional.of(BuiltInRegistries.ENTITY_TYPE.get(rl)) : Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public T create(Level level) {
        // Any type, the player included, yields a plain living entity, where the game builds that
        // type's own class.
        return (T) new LivingEntity(this, level) {
        };
    }

    /** The mob's name, made from its id ("iron_golem" is "Iron Golem"). */
    public Component getDescription() {
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath();
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
