/*
 * Registers the mod's two server-to-client payloads when NeoForge's payload registration event
 * fires, binding each payload type to its stream codec and static handler.
 */
package com.evtator.bookkit.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BookKitNetworking {

    private static final String PROTOCOL_VERSION = "1";

    private BookKitNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads go through this one registrar, so they share the same protocol version,
        // and playToClient means only the server sends them.
        final PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playToClient(
                OpenBookScreenPacket.TYPE,
                OpenBookScreenPacket.STREAM_CODEC,
                OpenBookScreenPacket::handle
        );
        registrar.playToClient(
                OpenBookKitGuiPacket.TYPE,
                OpenBookKitGuiPacket.STREAM_CODEC,
                OpenBookKitGuiPacket::handle
        );
    }
}
