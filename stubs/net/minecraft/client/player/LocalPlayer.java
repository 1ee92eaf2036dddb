// Stand-in for Minecraft's LocalPlayer: the client's own player; its messages go to the chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // Ignores actionBar; Minecraft shows such messages above the hotbar, not in chat.
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }
}
