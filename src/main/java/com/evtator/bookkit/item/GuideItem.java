/*
 * Opens a BookKit book when a guide is used, and lets a content mod's guide take its name, tooltip
 * lines and glint from a GuideDefinition. use works out the book id on the server only: from the
 * definition if there is one, otherwise from the stack's BOOK component. It hands that id to
 * BookKitAPI.openBook, and a false result turns into a chat message to the player. getName,
 * appendHoverText and isFoil read the same definition and fall back to Item's own behaviour when
 * it is null.
 */
package com.evtator.bookkit.item;

import com.evtator.bookkit.api.BookKitAPI;
import com.evtator.bookkit.content.GuideDefinition;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A guide that opens its book on use. BookKit's own guide names its book in the stack's BOOK
 * component; a content mod's guide has a fixed book and shows its definition's name, tooltip and
 * glint.
 */
public class GuideItem extends Item {

    /** Null for BookKit's generic guide. */
    private final GuideDefinition definition;

    public GuideItem(Properties properties) {
        this(properties, null);
    }

    public GuideItem(Properties properties, GuideDefinition definition) {
        super(properties);
        this.definition = definition;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            String book = definition != null ? definition.book : stack.get(BookKitItems.BOOK.get());
            // A stack without the component gives a null book, and tryParse gives null for a
            // malformed string. Either reaches openBook as a null id, and the message below then
            // prints the raw string, which may be the word null.
            ResourceLocation id = book == null ? null : ResourceLocation.tryParse(book);
            if (!BookKitAPI.openBook(serverPlayer, id)) {
                serverPlayer.sendSystemMessage(Component.literal(
                        "[BookKit] Book '" + book + "' is not loaded. Check it with /bookkit loaded."));
            }
        }
        // sidedSuccess reports success on the client and consume on the server, so both sides
        // treat the use as handled even though only the server acts.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public Component getName(ItemStack stack) {
        // A missing or blank display name falls back to the item's normal name.
        if (definition != null && definition.displayName != null && !definition.displayName.isBlank()) {
            return Component.literal(definition.displayName);
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (definition != null && definition.tooltipLines != null) {
            for (String line : definition.tooltipLines) {
                tooltip.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
            }
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // This reads as (definition != null && glow) || super, so a guide without glow, and the
        // generic guide, still glint whenever Item would, for example when enchanted.
        return definition != null && definition.glow || super.isFoil(stack);
    }
}
