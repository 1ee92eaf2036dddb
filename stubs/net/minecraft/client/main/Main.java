// Stand-in launcher for Minecraft with NeoForge: loads the mods, starts a singleplayer world and reads typed input lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;

public class Main {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([a-z0-9_]+)\"");
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        String[] names = {"space", "escape", "enter", "tab", "backspace", "delete", "right", "left", "down", "up", "home", "end"};
        int[] codes = {32, 256, 257, 258, 259, 261, 262, 263, 264, 265, 268, 269};
        for (int i = 0; i < names.length; i++) {
            KEYS.put(names[i], codes[i]);
        }
    }

    private final Path gameDir;
    private final List<ModFile> modFiles = new ArrayList<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final List<IModPlugin> jeiPlugins = new ArrayList<>();
    /** JEI information pages by item id, as the plugins registered them. */
    private final Map<ResourceLocation, List<String>> jeiPages = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final IntegratedServer server = new IntegratedServer();
    private final Minecraft minecraft;
    private final ServerLevel serverLevel;
    private final ServerPlayer player;
    private int printedChat;
    private int mouseX = -1;
    private int mouseY = -1;

    /**
     * Reads input lines from standard input until they end or a line is quit, rather than opening
     * a window and running the game loop as Minecraft's Main does.
     */
    public static void main(String[] args) throws IOException {
        // The game folder defaults to run, and only --gameDir is read; Minecraft's Main defaults
        // to the current folder and takes many other launcher options.
        Path gameDir = Paths.get("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Paths.get(args[i + 1]);
            }
        }
        Main game = start(gameDir);
        game.printNewChat();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // Only the line end goes: "type" keeps the spaces it is given.
            for (String out : game.handle(line.replace("\r", ""))) {
                System.out.println(out);
            }
        }
        System.exit(0);
    }

    /** Loads the mods from the class path and {@code <gameDir>/mods}, starts the world and lets the player Dev join. */
    public static Main start(Path gameDir) {
        try {
            return new Main(gameDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Main(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        Files.createDirectories(gameDir.resolve("mods"));
        FMLPaths.loadAbsolutePaths(gameDir);
        findModFiles();
        ModList.of(new ArrayList<IModFileInfo>(modFiles));
        minecraft = new Minecraft(gameDir.toFile(), new MultiPackResourceManager("assets", roots()));
        minecraft.setSingleplayerServer(server);
        loadMods();

        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        registerVanillaCommands(server.getCommands().getDispatcher());
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        reloadListeners.addAll(reload.getListeners());
        serverLevel = new ServerLevel(server);
        reloadData();

        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        loadLanguage();
        minecraft.level = new ClientLevel(server.getRecipeManager());
        // The profile is fixed to Dev, with a UUID made from the bytes of that name; Minecraft's
        // Main takes the player's name and UUID from its options.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, serverLevel, profile, message -> minecraft.gui.getChat().addMessage(message));
        player.setPos(0.5, 64, 0.5);
        server.getPlayers().add(player);
        minecraft.player = new LocalPlayer(minecraft.level, profile);
        minecraft.player.setPos(0.5, 64, 0.5);
        minecraft.player.sendSystemMessage(Component.literal("Dev joined the game"));
        minecraft.runAllTasks();
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Map<ResourceLocation, List<String>> jeiPages() {
        return jeiPages;
    }

    /** BookKit and every mod on the class path (a folder or jar with a mods.toml), then each jar in the mods folder. */
    private void findModFiles() throws IOException {
        Enumeration<URL> tomls = Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            if (url.getProtocol().equals("file")) {
                Path root = Paths.get(URI.create(url.toString())).getParent().getParent();
                modFiles.add(new ModFile(root.getFileName().toString(), root));
            } else if (url.getProtocol().equals("jar")) {
                String file = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                modFiles.add(openJar(Paths.get(URI.create("file:" + file))));
            }
        }
        try (Stream<Path> jars = Files.list(gameDir.resolve("mods"))) {
            for (Path jar : (Iterable<Path>) jars.sorted()::iterator) {
                if (jar.toString().endsWith(".jar")) {
                    modFiles.add(openJar(jar));
                }
            }
        }
    }

    private static ModFile openJar(Path jar) throws IOException {
        FileSystem fs = FileSystems.newFileSystem(jar, (ClassLoader) null);
        return new ModFile(jar.getFileName().toString(), fs.getPath("/"));
    }

    private List<Path> roots() {
        List<Path> roots = new ArrayList<>();
        for (ModFile f : modFiles) {
            roots.add(f.getRoot());
        }
        return roots;
    }

    private static String modId(ModFile file) throws IOException {
        Path toml = file.findResource("META-INF", "neoforge.mods.toml");
        Matcher m = MOD_ID.matcher(Files.isRegularFile(toml) ? Files.readString(toml) : "");
        return m.find() ? m.group(1) : null;
    }

    /** Builds the mod bus, constructs each @Mod class, registers the client @EventBusSubscriber classes and fills the registries. */
    private void loadMods() throws IOException {
        // Every mod gets this one bus here; NeoForge gives each mod its own mod event bus.
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> classes = new ArrayList<>();
        List<String> loaded = new ArrayList<>();
        for (ModFile file : modFiles) {
            String id = modId(file);
            if (id == null) {
                continue;
            }
            loaded.add(id);
            try (Stream<Path> walk = Files.walk(file.getRoot())) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    String rel = file.getRoot().relativize(p).toString().replace('\\', '/');
                    if (rel.endsWith(".class") && !rel.contains("$") && !isHostClass(rel)) {
                        try {
                            classes.add(Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, Main.class.getClassLoader()));
                        } catch (ClassNotFoundException | LinkageError e) {
                            // A class that isn't on the class path (a content jar's) is not this launcher's to load.
                        }
                    }
                }
            }
        }
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && loaded.contains(mod.value())) {
                try {
                    // Only a public constructor taking an IEventBus and then a ModContainer is
                    // tried; NeoForge also accepts other parameter lists, such as none, or ones
                    // that include the Dist.
                    c.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer() {
                        @Override
                        public String getModId() {
                            return mod.value();
                        }
                    });
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not construct mod " + mod.value(), e);
                }
            }
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && List.of(sub.value()).contains(Dist.CLIENT)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
            if (c.isAnnotationPresent(JeiPlugin.class)) {
                try {
                    jeiPlugins.add((IModPlugin) c.getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not construct JEI plugin " + c.getName(), e);
                }
            }
        }
        for (Registry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        System.out.println("[host] Loaded mods: " + String.join(", ", loaded));
    }

    private static boolean isHostClass(String rel) {
        return rel.startsWith("net/minecraft/") || rel.startsWith("com/mojang/") || rel.startsWith("net/neoforged/")
                || rel.startsWith("mezz/");
    }

    /** The data packs: the data of every mod file, then each folder or zip in the datapacks folder. */
    private List<Path> dataPacks() throws IOException {
        List<Path> packs = roots();
        Path dir = gameDir.resolve("datapacks");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> entries = Files.list(dir)) {
                for (Path p : (Iterable<Path>) entries.sorted()::iterator) {
                    if (Files.isDirectory(p)) {
                        packs.add(p);
                    } else if (p.toString().endsWith(".zip")) {
                        packs.add(FileSystems.newFileSystem(p, (ClassLoader) null).getPath("/"));
                    }
                }
            }
        }
        return packs;
    }

    /** Runs the reload listeners and reads the recipes and advancement ids of the data packs; then JEI reloads. */
    private void reloadData() throws IOException {
        ResourceManager data = new MultiPackResourceManager("data", dataPacks());
        for (PreparableReloadListener listener : reloadListeners) {
            listener.onResourceManagerReload(data);
        }
        Map<ResourceLocation, JsonElement> recipes = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            try (var reader = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                String path = e.getKey().getPath();
                recipes.put(ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                        path.substring("recipe/".length(), path.length() - 5)), JsonParser.parseReader(reader));
            } catch (RuntimeException ex) {
                System.err.println("[host] Unreadable recipe " + e.getKey() + ": " + ex.getMessage());
            }
        }
        server.getRecipeManager().replaceRecipes(recipes).forEach(System.err::println);
        List<ResourceLocation> advancements = new ArrayList<>();
        for (ResourceLocation id : data.listResources("advancement", rl -> rl.getPath().endsWith(".json")).keySet()) {
            String path = id.getPath();
            advancements.add(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    path.substring("advancement/".length(), path.length() - 5)));
        }
        server.getAdvancements().replace(advancements);
        jeiPages.clear();
        IRecipeRegistration registration = new IRecipeRegistration() {
            @Override
            public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines) {
                List<String> page = jeiPages.computeIfAbsent(((ItemStack) ingredient).getItemId(), k -> new ArrayList<>());
                for (Component line : lines) {
                    page.add(line.getString());
                }
            }
        };
        for (IModPlugin plugin : jeiPlugins) {
            plugin.registerRecipes(registration);
        }
    }

    /** The language files of every mod file for the selected language, later files winning. */
    private void loadLanguage() throws IOException {
        Map<String, String> translations = new HashMap<>();
        // Only the selected language's files are read here; Minecraft reads en_us first and lays
        // the selected language over it, so keys missing from it fall back to English.
        String file = "lang/" + minecraft.getLanguageManager().getSelected() + ".json";
        for (Map.Entry<ResourceLocation, Resource> e : minecraft.getResourceManager().listResources("lang", id -> id.getPath().equals(file)).entrySet()) {
            try (var reader = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                        .forEach(t -> translations.put(t.getKey(), t.getValue().getAsString()));
            }
        }
        I18n.setLanguage(translations);
    }

    /** The vanilla commands that the mod's jobs need: /reload, /advancement grant|revoke and /give. */
    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            try {
                reloadData();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return 1;
        }));
        for (String action : new String[] {"grant", "revoke"}) {
            // Only the only form with a single advancement id is built here; Minecraft's
            // /advancement also has everything, from, through and until, and can name a criterion.
            dispatcher.register(Commands.literal("advancement").requires(s -> s.hasPermission(2))
                    .then(Commands.literal(action).then(Commands.argument("targets", EntityArgument.player())
                            .then(Commands.literal("only").then(Commands.argument("advancement", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        ServerPlayer target = EntityArgument.getPlayer(ctx, "targets");
                                        String id = StringArgumentType.getString(ctx, "advancement").trim();
                                        ResourceLocation rl = ResourceLocation.tryParse(id);
                                        AdvancementHolder holder = rl == null ? null : server.getAdvancements().get(rl);
                                        if (holder == null) {
                                            throw new CommandSyntaxException("Unknown advancement: " + id);
                                        }
                                        boolean changed = action.equals("grant") ? target.getAdvancements().award(holder)
                                                : target.getAdvancements().revoke(holder);
                                        if (!changed) {
                                            throw new CommandSyntaxException("Couldn't " + action + " advancement [" + rl + "] "
                                                    + (action.equals("grant") ? "to " : "from ") + target.getGameProfile().getName());
                                        }
                                        ctx.getSource().sendSuccess(() -> Component.literal((action.equals("grant") ? "Granted the advancement [" : "Revoked the advancement [")
                                                + rl + "] " + (action.equals("grant") ? "to " : "from ") + target.getGameProfile().getName()), true);
                                        return 1;
                                    }))))));
        }
        // The item id, then an optional count, as one argument: a word can't hold the id's colon.
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", StringArgumentType.greedyString()).executes(ctx -> {
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "targets");
                            // The item is a plain id here, and the count must be 1 to 9999 in the
                            // same argument; Minecraft's /give parses an item argument that may
                            // carry components, followed by a separate integer count.
                            String[] args = StringArgumentType.getString(ctx, "item").trim().split(" +");
                            ResourceLocation id = ResourceLocation.tryParse(args[0]);
                            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                                throw new CommandSyntaxException("Unknown item '" + args[0] + "'");
                            }
                            if (args.length > 2 || args.length == 2 && !args[1].matches("[1-9]\\d{0,3}")) {
                                throw new CommandSyntaxException("Expected a count from 1 to 9999 after the item");
                            }
                            int count = args.length == 2 ? Integer.parseInt(args[1]) : 1;
                            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
                            if (!target.getInventory().add(stack)) {
                                target.drop(stack, false);
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + plain(stack.getHoverName())
                                    + "] to " + target.getGameProfile().getName()), true);
                            return 1;
                        }))));
    }

    /** Handles one input line and returns what it shows: chat lines, the screen or the world. */
    public List<String> handle(String line) {
        List<String> out = new ArrayList<>();
        try {
            run(line, out);
        } catch (RuntimeException e) {
            out.add("[host] " + line + " failed: " + e);
        }
        minecraft.runAllTasks();
        out.addAll(newChat());
        return out;
    }

    private void run(String line, List<String> out) {
        String[] words = line.strip().split(" +");
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "" -> { }
            case "screen" -> out.addAll(describe(screen));
            case "click" -> {
                int[] at = words.length == 3 && words[1].matches("-?\\d+") ? new int[] {Integer.parseInt(words[1]), Integer.parseInt(words[2])}
                        : widgetCentre(screen, line.substring(line.indexOf(' ') + 1));
                mouseX = at[0];
                mouseY = at[1];
                requireScreen(screen).mouseClicked(at[0], at[1], 0);
                if (minecraft.screen == screen) {
                    screen.mouseReleased(at[0], at[1], 0);
                }
            }
            case "type" -> {
                for (char c : line.substring(Math.min(line.length(), 5)).toCharArray()) {
                    requireScreen(minecraft.screen).charTyped(c, 0);
                }
            }
            case "key" -> {
                String name = words[1].toLowerCase();
                int mods = 0;
                while (name.startsWith("ctrl+") || name.startsWith("shift+")) {
                    mods |= name.startsWith("ctrl+") ? 2 : 1;
                    name = name.substring(name.indexOf('+') + 1);
                }
                Integer code = KEYS.get(name);
                if (code == null && name.length() == 1 && Character.isLetter(name.charAt(0))) {
                    code = (int) Character.toUpperCase(name.charAt(0));
                }
                if (code == null) {
                    throw new IllegalArgumentException("Unknown key " + name);
                }
                Screen.setHeldModifiers(mods);
                try {
                    requireScreen(screen).keyPressed(code, 0, mods);
                } finally {
                    Screen.setHeldModifiers(0);
                }
            }
            case "scroll" -> requireScreen(screen).mouseScrolled(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0,
                    Double.parseDouble(words[3]));
            case "resize" -> requireScreen(screen).resize(minecraft, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "drag" -> {
                double x1 = Double.parseDouble(words[1]);
                double y1 = Double.parseDouble(words[2]);
                double x2 = Double.parseDouble(words[3]);
                double y2 = Double.parseDouble(words[4]);
                requireScreen(screen).mouseClicked(x1, y1, 0);
                screen.mouseDragged(x2, y2, 0, x2 - x1, y2 - y1);
                screen.mouseReleased(x2, y2, 0);
            }
            case "use" -> {
                Inventory inventory = player.getInventory();
                if (words.length > 1) {
                    inventory.selected = Integer.parseInt(words[1]);
                }
                ItemStack stack = inventory.getSelected();
                if (stack.isEmpty()) {
                    out.add("[host] Nothing in hand");
                } else {
                    stack.getItem().use(serverLevel, player, InteractionHand.MAIN_HAND);
                }
            }
            case "inventory" -> {
                for (int i = 0; i < Inventory.SIZE; i++) {
                    ItemStack stack = player.getInventory().getItem(i);
                    if (!stack.isEmpty()) {
                        out.add(describe(i, stack));
                    }
                }
            }
            case "jei" -> {
                ResourceLocation id = ResourceLocation.parse(words[1]);
                out.add("[jei] " + id + ": " + jeiPages.getOrDefault(id, List.of()));
            }
            case "world" -> {
                BlockRenderDispatcher blocks = minecraft.getBlockRenderer();
                blocks.getDrawn().clear();
                Camera camera = new Camera(new Vec3(0.5, 65.62, 0.5));
                // One stage is posted once per world line here; Minecraft posts each render stage
                // every frame.
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera));
                for (BlockRenderDispatcher.Drawn d : blocks.getDrawn()) {
                    out.add("[world] " + d.block() + " at " + Math.round(d.x() + camera.getPosition().x()) + " "
                            + Math.round(d.y() + camera.getPosition().y()) + " " + Math.round(d.z() + camera.getPosition().z()));
                }
                out.add("[world] " + blocks.getDrawn().size() + " block(s) drawn");
            }
            default -> {
                if (!line.startsWith("/")) {
                    throw new IllegalArgumentException("Unknown input; see the README for the input lines");
                }
                command(line.substring(1));
            }
        }
    }

    private void command(String command) {
        CommandSourceStack clientSource = new CommandSourceStack(server, null, 4, minecraft.gui.getChat()::addMessage);
        CommandSourceStack serverSource = new CommandSourceStack(server, player, 4, player::sendSystemMessage);
        try {
            // Client commands come first, as NeoForge sends a command to the server only when no client command takes it.
            if (clientCommands.hasCommand(command, clientSource)) {
                clientCommands.execute(command, clientSource);
            } else {
                server.getCommands().getDispatcher().execute(command, serverSource);
            }
        } catch (CommandSyntaxException e) {
            minecraft.gui.getChat().addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        }
    }

    private static Screen requireScreen(Screen screen) {
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen;
    }

    private static String plain(Component c) {
        return ChatFormatting.stripFormatting(c.getString());
    }

    /** The centre of the widget with that label: exactly, else the only one whose label contains it. */
    private static int[] widgetCentre(Screen screen, String label) {
        List<AbstractWidget> contains = new ArrayList<>();
        for (GuiEventListener l : requireScreen(screen).children()) {
            if (l instanceof AbstractWidget w && w.visible) {
                String text = plain(w.getMessage());
                if (text.equals(label)) {
                    return new int[] {w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2};
                }
                if (text.contains(label)) {
                    contains.add(w);
                }
            }
        }
        if (contains.size() != 1) {
            throw new IllegalArgumentException(contains.isEmpty() ? "No widget labelled '" + label + "'"
                    : contains.size() + " widgets match '" + label + "'");
        }
        AbstractWidget w = contains.get(0);
        return new int[] {w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2};
    }

    private List<String> describe(Screen screen) {
        List<String> out = new ArrayList<>();
        if (screen == null) {
            out.add("[screen] none");
            return out;
        }
        GuiGraphics graphics = new GuiGraphics();
        minecraft.getEntityRenderDispatcher().getDrawn().clear();
        minecraft.getBlockRenderer().getDrawn().clear();
        screen.render(graphics, mouseX, mouseY, 0F);
        out.add("[screen] " + screen.getClass().getSimpleName() + " \"" + plain(screen.getTitle()) + "\"");
        for (GuiEventListener l : screen.children()) {
            if (l instanceof AbstractWidget w) {
                String text = w instanceof EditBox box ? "value \"" + box.getValue() + "\"" : "\"" + plain(w.getMessage()) + "\"";
                out.add("[widget] " + w.getClass().getSimpleName() + " " + text + (w.active ? "" : " inactive")
                        + (w.isFocused() ? " focused" : "") + " at " + w.getX() + " " + w.getY() + " " + w.getWidth() + " " + w.getHeight());
            }
        }
        for (GuiGraphics.Drawn d : graphics.drawn()) {
            out.add("[draw] " + d.kind() + " \"" + ChatFormatting.stripFormatting(d.text()) + "\" at " + d.x() + " " + d.y());
        }
        for (ResourceLocation entity : minecraft.getEntityRenderDispatcher().getDrawn()) {
            out.add("[draw] entity \"" + entity + "\"");
        }
        for (BlockRenderDispatcher.Drawn block : minecraft.getBlockRenderer().getDrawn()) {
            out.add("[draw] block \"" + block.block() + "\"");
        }
        return out;
    }

    private static String describe(int slot, ItemStack stack) {
        StringBuilder sb = new StringBuilder("[inventory] slot " + slot + ": " + stack + " \"" + plain(stack.getHoverName()) + "\"");
        for (Map.Entry<DataComponentType<?>, Object> e : stack.getComponents().entrySet()) {
            Object value = e.getValue() instanceof Component c ? c.getString() : e.getValue();
            sb.append(" [").append(e.getKey()).append("=").append(value).append("]");
        }
        if (stack.hasFoil()) {
            sb.append(" (glint)");
        }
        List<Component> tooltip = stack.getTooltipLines();
        for (Component line : tooltip.subList(1, tooltip.size())) {
            sb.append(" | ").append(plain(line));
        }
        return sb.toString();
    }

    private List<String> newChat() {
        List<String> out = new ArrayList<>();
        List<Component> chat = minecraft.gui.getChat().getMessages();
        for (; printedChat < chat.size(); printedChat++) {
            out.add("[chat] " + plain(chat.get(printedChat)));
        }
        return out;
    }

    private void printNewChat() {
        newChat().forEach(System.out::println);
    }
}
