// Stand-in for Minecraft's ChatComponent: keeps the chat lines (the launcher prints them).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    /**
     * Unbounded here; Minecraft's chat keeps only 100 messages.
     */
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    public List<Component> getMessages() {
        return messages;
    }
}
