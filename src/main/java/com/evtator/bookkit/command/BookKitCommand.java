/*
 * Registers the /bookkit command tree and routes each subcommand to a private handler. Each
 * handler resolves the acting player, then parses the book id and checks it against BookRegistry.
 * It then sends a packet, opens the book through BookKitAPI, or hands out a guide item. Handlers
 * return 1 on success and 0 on failure, and report through the send, success and error helpers.
 * The root node requires permission level 2, and every subcommand is reached only through that
 * root, so each one needs that level.
 */
package com.evtator.bookkit.command;

import com.evtator.bookkit.api.BookKitAPI;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookRegistry;
import com.evtator.bookkit.item.BookKitItems;
import com.evtator.bookkit.network.OpenBookKitGuiPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BookKitCommand {

    /**
     * Suggests the string form of each key in BookRegistry as it stands at tab-completion time;
     * the open, openfor and give book arguments all share it.
     */
    private static final SuggestionProvider<CommandSourceStack> BOOK_IDS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(
                    BookRegistry.entries().stream().map(e -> e.getKey().toString()),
                    builder);

    private BookKitCommand() {
    }

    /**
     * The book argument is a greedy string, so it takes the rest of the input and must be the last
     * argument; it is trimmed before parsing. Bare /bookkit opens the editor. The openfor branch
     * passes the chosen player as the target, while open passes null so the handler falls back to
     * the sender.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("bookkit")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> openGui(ctx.getSource()))
                        .then(Commands.literal("help")
                                .executes(ctx -> help(ctx.getSource())))
                        .then(Commands.literal("loaded")
                                .executes(ctx -> loadedBooks(ctx.getSource())))
                        .then(Commands.literal("open")
                                .then(Commands.argument("book", StringArgumentType.greedyString())
                                        .suggests(BOOK_IDS)
                                        .executes(ctx -> openBook(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "book").trim(),
                                                null))))
                        .then(Commands.literal("openfor")
                                .requires(src -> src.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("book", StringArgumentType.greedyString())
                                                .suggests(BOOK_IDS)
                                                .executes(ctx -> openBook(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "book").trim(),
                                                        EntityArgument.getPlayer(ctx, "player"))))))
                        .then(Commands.literal("give")
                                .then(Commands.argument("book", StringArgumentType.greedyString())
                                        .suggests(BOOK_IDS)
                                        .executes(ctx -> giveBook(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "book").trim()))))
        );
    }

    /**
     * A console or command block source has no player, so getPlayerOrException throws and the
     * command fails with 0 before any packet is sent.
     */
    private static int openGui(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            error(source, "The editor can only be opened by a player.");
            return 0;
        }
        PacketDistributor.sendToPlayer(player, new OpenBookKitGuiPacket());
        return 1;
    }

    /**
     * The § formatting codes in these lines take effect because send wraps the text unchanged;
     * help always succeeds.
     */
    private static int help(CommandSourceStack source) {
        send(source, "§e=== BookKit ===");
        send(source, "§7/bookkit §r- Open the editor");
        send(source, "§7/bookkit open <book>");
        send(source, "§7/bookkit openfor <player> <book>");
        send(source, "§7/bookkit give <book>");
        send(source, "§7/bookkit loaded");
        send(source, "§7Project and book editing: §f/bookkitedit help");
        return 1;
    }

    /**
     * With an empty registry it prints one notice and still counts as success; otherwise it prints
     * one line per id with the book title in brackets.
     */
    private static int loadedBooks(CommandSourceStack source) {
        if (BookRegistry.size() == 0) {
            send(source, "§7No loaded BookKit books.");
            return 1;
        }
        send(source, "§e=== Loaded BookKit Books ===");
        for (Map.Entry<ResourceLocation, BookDefinition> entry : BookRegistry.entries()) {
            send(source, "§7- §f" + entry.getKey() + " §8(" + entry.getValue().title + ")");
        }
        return 1;
    }

    /**
     * target is null for /bookkit open, and then the sender must be a player; for openfor the
     * selected player gets the book while messages still go to the sender. The steps run as
     * player, then parse, then loaded check, so each call reports at most one failure. Example:
     * input "manual" parses to minecraft:manual because ResourceLocation defaults the namespace,
     * while uppercase letters or spaces make parse throw and give "Invalid book id."
     */
    private static int openBook(CommandSourceStack source, String bookId, ServerPlayer target) {
        ServerPlayer player = target;
        if (player == null) {
            try {
                player = source.getPlayerOrException();
            } catch (Exception e) {
                error(source, "Only players can open BookKit books.");
                return 0;
            }
        }

        ResourceLocation id;
        try {
            id = ResourceLocation.parse(bookId);
        } catch (Exception e) {
            error(source, "Invalid book id.");
            return 0;
        }

        // Checking the registry here means an unknown id is reported to the sender instead of
        // reaching BookKitAPI.
        if (BookRegistry.get(id) == null) {
            error(source, "Book '" + id + "' is not loaded.");
            return 0;
        }

        BookKitAPI.openBook(player, id);
        return 1;
    }

    /**
     * Follows the same player, parse and loaded-check order as openBook, but always targets the
     * sender. It then builds a GUIDE stack tagged with the book id.
     */
    private static int giveBook(CommandSourceStack source, String bookId) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            error(source, "Only players can receive a book item.");
            return 0;
        }

        ResourceLocation id;
        try {
            id = ResourceLocation.parse(bookId);
        } catch (Exception e) {
            error(source, "Invalid book id.");
            return 0;
        }

        BookDefinition book = BookRegistry.get(id);
        if (book == null) {
            error(source, "Book '" + id + "' is not loaded.");
            return 0;
        }

        ItemStack stack = new ItemStack(BookKitItems.GUIDE.get());
        // id.toString() always includes the namespace, so input "manual" is stored as
        // "minecraft:manual".
        stack.set(BookKitItems.BOOK.get(), id.toString());
        // The title replaces the item name only when it is non-null and non-blank; otherwise the
        // guide item keeps its default name.
        if (book.title != null && !book.title.isBlank()) {
            stack.set(net.minecraft.core.component.DataComponents.ITEM_NAME,
                    Component.literal(book.title));
        }
        // Inventory.add returns false when the stack cannot be fully placed; the rest is then
        // dropped at the player so it is not lost.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        success(source, "Gave guide book item for '" + id + "'.");
        return 1;
    }

    /**
     * The false flag on sendSuccess keeps these lines from being broadcast to other operators.
     */
    private static void send(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
    }

    private static void success(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal("§a[BookKit] §r" + text), false);
    }

    /**
     * Failures go through sendFailure with a red style on the whole component, in addition to the
     * § code in the prefix.
     */
    private static void error(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal("§c[BookKit] " + text).withStyle(ChatFormatting.RED));
    }
}
