// Stand-in for NeoForge's PacketDistributor: sends to the one client of this game, through the packet's own codec.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // The player is ignored; NeoForge sends to that player only.
        deliver(payload);
        for (CustomPacketPayload p : payloads) {
            deliver(p);
        }
    }

    /** Encodes the payload, decodes it again as the client would, and hands it to the registered handler. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload) {
        PayloadRegistrar.ClientPayload registered = PayloadRegistrar.clientPayload(payload.type().id());
        if (registered == null) {
            throw new IllegalStateException("Unknown payload " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        registered.codec().encode(buf, payload);
        CustomPacketPayload received = (CustomPacketPayload) registered.codec().decode(buf);
        IPayloadContext context = work -> {
            Minecraft.getInstance().execute(work);
            // Completes before the work runs, unlike NeoForge.
            return CompletableFuture.completedFuture(null);
        };
        registered.handler().handle(received, context);
    }
}
