// Stand-in for Minecraft's ServerPlayer: the server's side of a player; its messages reach that player's chat.
package net.minecraft.server.level;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final Consumer<Component> chat;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, Consumer<Component> chat) {
        super(level, profile);
        this.server = server;
        this.chat = chat;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Messages go to the consumer given to the constructor, unlike the game, which sends them
        // over the player's connection.
        chat.accept(message);
    }
}
