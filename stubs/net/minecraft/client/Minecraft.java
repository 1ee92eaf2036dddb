// Stand-in for Minecraft's client: the open screen, player, level, services and the main-thread task queue.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui = new Gui();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;

    private final Thread mainThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean runningTask;
    private final LanguageManager languageManager = new LanguageManager();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ResourceManager resourceManager;
    private IntegratedServer singleplayerServer;
    /**
     * A fixed size for screen layout; Minecraft takes it from the window's GUI-scaled width and
     * height, which change with the window and the GUI scale.
     */
    private int guiWidth = 640;
    private int guiHeight = 360;

    public Minecraft(File gameDirectory, ResourceManager resourceManager) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task now on the main thread outside another task; else queues it for runAllTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == mainThread && !runningTask) {
            runTask(task);
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    private void runTask(Runnable task) {
        boolean outer = runningTask;
        runningTask = true;
        try {
            task.run();
        } finally {
            runningTask = outer;
        }
    }

    /** The old screen is told it was removed; the new one is laid out for the window. */
    public void setScreen(Screen next) {
        // A null screen stays null here; Minecraft's setScreen swaps in the title screen when no
        // level is loaded, or the death screen when the player is dead.
        Screen old = screen;
        if (old != null) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, guiWidth, guiHeight);
        }
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
