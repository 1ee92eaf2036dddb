/*
 * Carries a book id, its JSON content and a project name from server to client, where the handler
 * passes all three to the client's book-opening routine. The codec writes the three strings in
 * component order and rebuilds the record from them in that same order.
 */
package com.evtator.bookkit.network;

import com.evtator.bookkit.client.ClientHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenBookScreenPacket(String bookId, String json, String projectName) implements CustomPacketPayload {

    public static final Type<OpenBookScreenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bookkit", "open_book_screen"));

    /**
     * Each string has its own length cap: 256 for the id, 1 << 20 (1,048,576) for the JSON and 64
     * for the project name; a longer string fails to encode or decode.
     */
    public static final StreamCodec<ByteBuf, OpenBookScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(256),
                    OpenBookScreenPacket::bookId,
                    ByteBufCodecs.stringUtf8(1 << 20),
                    OpenBookScreenPacket::json,
                    ByteBufCodecs.stringUtf8(64),
                    OpenBookScreenPacket::projectName,
                    OpenBookScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenBookScreenPacket packet, IPayloadContext context) {
        // The packet's fields are captured here so the screen opens later as queued work rather
        // than inside the handler.
        context.enqueueWork(() -> ClientHandler.openBook(packet.bookId(), packet.json(), packet.projectName()));
    }
}
