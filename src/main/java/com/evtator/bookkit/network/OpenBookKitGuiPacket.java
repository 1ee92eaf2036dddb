/*
 * Defines an empty server-to-client payload that tells the client to open the mod's main screen.
 */
package com.evtator.bookkit.network;

import com.evtator.bookkit.client.ClientHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenBookKitGuiPacket() implements CustomPacketPayload {

    public static final Type<OpenBookKitGuiPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bookkit", "open_bookkit_gui"));

    /**
     * Because the record has no fields, unit writes zero bytes and decoding just returns this one
     * shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBookKitGuiPacket> STREAM_CODEC =
            StreamCodec.unit(new OpenBookKitGuiPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenBookKitGuiPacket packet, IPayloadContext context) {
        // The handler may run off the main client thread, so opening the screen is queued onto it.
        context.enqueueWork(ClientHandler::openMainScreen);
    }
}
