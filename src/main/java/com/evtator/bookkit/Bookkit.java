/*
 * Entry point of the mod. The constructor first runs the `WorkspaceManager` and `AuthorConfig`
 * setup, then registers networking, items, sounds and content registries on the mod event bus. It
 * also registers this instance on the game bus so that command registration and resource reloads
 * reach the book command and the book registry.
 */
package com.evtator.bookkit;

import com.evtator.bookkit.book.BookRegistry;
import com.evtator.bookkit.client.BookKitSounds;
import com.evtator.bookkit.command.BookKitCommand;
import com.evtator.bookkit.content.BookKitContentRegistry;
import com.evtator.bookkit.core.AuthorConfig;
import com.evtator.bookkit.core.WorkspaceManager;
import com.evtator.bookkit.item.BookKitItems;
import com.evtator.bookkit.network.BookKitNetworking;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod(Bookkit.MODID)
public class Bookkit {

    public static final String MODID = "bookkit";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Bookkit(IEventBus modEventBus, ModContainer modContainer) {
        WorkspaceManager.init();
        AuthorConfig.init();

        modEventBus.addListener(this::commonSetup);
        // Registering the instance rather than the class is what lets the non-static
        // `@SubscribeEvent` methods below receive game-bus events.
        NeoForge.EVENT_BUS.register(this);

        modEventBus.addListener(BookKitNetworking::register);

        BookKitItems.register(modEventBus);
        BookKitSounds.register(modEventBus);

        // Prepares the content registries on the mod event bus.
        BookKitContentRegistry.scanAndPrepareRegistries(modEventBus);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("[BookKit] Common setup complete.");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        BookKitCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onAddReloadListeners(AddReloadListenerEvent event) {
        // Hooks the book registry into server data reloading, so book definitions are rebuilt
        // whenever server resources reload.
        event.addListener(BookRegistry.reloadListener());
    }
}
