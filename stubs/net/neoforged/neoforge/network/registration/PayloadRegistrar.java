// Stand-in for NeoForge's PayloadRegistrar: records each packet type with its codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** A packet type the client can receive. */
    public record ClientPayload<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               IPayloadHandler<T> handler) {
    }

    /**
     * One static map shared by every registrar and never cleared.
     */
    private static final Map<ResourceLocation, ClientPayload<?>> TO_CLIENT = new HashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /**
     * Here version only goes into the error text; NeoForge also checks that both sides' versions
     * agree.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (TO_CLIENT.containsKey(type.id())) {
            throw new IllegalStateException("Duplicate payload " + type.id() + " (protocol " + version + ")");
        }
        TO_CLIENT.put(type.id(), new ClientPayload<>(codec, handler));
        return this;
    }

    public static ClientPayload<?> clientPayload(ResourceLocation id) {
        return TO_CLIENT.get(id);
    }
}
