// Stand-in for Minecraft's EntityArgument: a player given by name or as @s / @p.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument player() {
        return new EntityArgument();
    }

    /**
     * Reads only a bare word or @ followed by a word, where Minecraft parses full selectors with
     * bracketed options into an EntitySelector.
     */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            return "@" + reader.readUnquotedString();
        }
        return reader.readUnquotedString();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        // Unlike Minecraft, @s and @p are treated alike here: the source's own player, else the
        // server's first player, with no nearest-player search.
        if (selector.equals("@s") || selector.equals("@p")) {
            player = source.getPlayer() != null ? source.getPlayer()
                    : source.getServer().getPlayers().stream().findFirst().orElse(null);
        } else {
            player = source.getServer().getPlayerByName(selector);
        }
        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }
}
