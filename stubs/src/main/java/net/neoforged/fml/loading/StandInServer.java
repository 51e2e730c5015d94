// Stand-in for the game's loader and dedicated server (the host's part, and no more). It finds the mod's @Mod
// class and its annotated subscribers on the class path, builds the mod bus and container, constructs the mod,
// registers the subscribers for the side that runs, fires the mod-bus registry, setup and payload events, loads
// the registered configs, loads the data of the mods' resources (damage types, item tags), starts a server with
// the overworld and the Nether, fires the server lifecycle and command registration
// events, logs players in through the configuration phase, and runs console commands.
package net.neoforged.fml.loading;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.event.CommandEvent;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.Item;
import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

public final class StandInServer {
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();
    private static Dist loadedSide;
    private final MinecraftServer server = new MinecraftServer(worldFolder());
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    private StandInServer() {
    }

    /** Loads the mods once for this side, then starts a fresh server and its console commands. */
    public static synchronized StandInServer start(Dist side) {
        loadMods(side);
        StandInServer running = new StandInServer();
        ServerLifecycleHooks.setCurrentServer(running.server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(running.server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(running.commands));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(running.server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(running.server));
        ForgeHooks.onServerStarted(running.server);
        return running;
    }

    /** The save folder: world/ in the game folder. */
    private static Path worldFolder() {
        Path world = FMLPaths.GAMEDIR.get().resolve("world");
        try {
            Files.createDirectories(world);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make the world folder " + world, e);
        }
        return world;
    }

    public static Map<String, ModContainer> mods() {
        return Collections.unmodifiableMap(MODS);
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Logs a player in to the overworld, as a connecting client would: the connection first goes through the
     * configuration phase, running the tasks the mods register for it (offline mode: the UUID comes from the name).
     * In an integrated game the first player is the client's own player.
     */
    public ServerPlayer login(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerConfigurationPacketListenerImpl configuration = new ServerConfigurationPacketListenerImpl(new Connection(), profile);
        RegisterConfigurationTasksEvent tasks = new RegisterConfigurationTasksEvent(configuration);
        MODS.values().forEach(container -> container.getEventBus().post(tasks));
        configuration.runTasks(tasks.getConfigurationTasks());
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        player.setUUID(profile.getId());
        boolean ownPlayer = loadedSide == Dist.CLIENT && Minecraft.getInstance().player == null;
        if (ownPlayer) {
            LocalPlayer own = new LocalPlayer(Minecraft.getInstance().level, name);
            own.setUUID(profile.getId());
            Minecraft.getInstance().setPlayer(own);
        }
        server.overworld().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        ForgeHooks.onPlayerLoggedIn(player);
        if (ownPlayer) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn());
        }
        return player;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            if (loadedSide == Dist.CLIENT) {
                ForgeHooks.onClientTick(net.minecraftforge.event.TickEvent.Phase.START);
                ForgeHooks.onClientTick(net.minecraftforge.event.TickEvent.Phase.END);
            }
        }
    }

    /** Runs one console command; returns what it sent back, or the error it failed with. */
    public List<String> runCommand(String line) {
        List<String> output = new ArrayList<>();
        CommandSourceStack console = new CommandSourceStack(server, null, 4, c -> output.add(c.getString()));
        ParseResults<CommandSourceStack> parse = new ParseResults<>(new CommandContextBuilder<>(console), new StringReader(line));
        if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) {
            return output;
        }
        try {
            commands.execute(line, console);
        } catch (CommandSyntaxException e) {
            output.add(e.getMessage());
        } catch (RuntimeException e) {
            output.add("An unexpected error occurred trying to execute that command: " + e);
        }
        return output;
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        ForgeHooks.onServerStopping(server);
        server.getAllLevels().forEach(level -> level.getDataStorage().save());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ForgeHooks.onServerStopped(server);
        ServerLifecycleHooks.setCurrentServer(null);
        if (loadedSide == Dist.CLIENT) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
            NeoForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
            Minecraft.getInstance().setPlayer(null);
        }
    }

    /** The start: a dedicated server whose console reads commands from standard input until it ends. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer running = start(Dist.DEDICATED_SERVER);
        System.out.println("Done! Mods loaded: " + MODS.keySet() + ", event subscribers: " + SUBSCRIBERS.size()
                + ". Type a command, or end the input to stop.");
        running.runConsole(System.in, System.out);
        running.stop();
        System.out.println("Server stopped.");
    }

    /** Reads commands on one thread while the server ticks at 20 ticks a second on this one. */
    public void runConsole(InputStream in, PrintStream out) throws InterruptedException {
        LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        String end = "\u0000end";
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    queue.add(line);
                }
            } catch (IOException e) {
                out.println("Console input failed: " + e);
            }
            queue.add(end);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.currentTimeMillis() + 50L;
            for (String line; (line = queue.poll()) != null; ) {
                if (line.equals(end)) {
                    return;
                }
                if (!line.isBlank()) {
                    runCommand(line.strip()).forEach(out::println);
                }
            }
            tick(1);
            Thread.sleep(Math.max(0L, next - System.currentTimeMillis()));
        }
    }

    private static void loadMods(Dist side) {
        if (loadedSide != null) {
            if (loadedSide != side) {
                throw new IllegalStateException("Mods already loaded for " + loadedSide);
            }
            return;
        }
        loadedSide = side;
        FMLEnvironment.dist = side;
        net.minecraftforge.fml.loading.FMLEnvironment.dist = net.minecraftforge.api.distmarker.Dist.valueOf(side.name());
        if (side == Dist.CLIENT) {
            new Minecraft().setLevel(new ClientLevel(Level.OVERWORLD));
        }
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && List.of(mod.dist()).contains(side)) {
                construct(type, mod.value());
            }
        }
        for (Class<?> type : classes) {
            registerSubscriber(type, side);
        }
        if (ModList.get().isLoaded("irons_spellbooks")) {
            io.redspace.ironsspellbooks.IronsSpellbooks.register();
        }
        if (ModList.get().isLoaded("patchouli")) {
            vazkii.patchouli.StandInPatchouli.register();
        }
        if (ModList.get().isLoaded("touhou_little_maid_spell")) {
            touhou_little_maid_spell.StandInMaidSpell.register();
        }
        List<Registry<?>> registries = List.of(BuiltInRegistries.ITEM, BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.MENU, BuiltInRegistries.RECIPE_SERIALIZER,
                BuiltInRegistries.CREATIVE_MODE_TAB, BuiltInRegistries.POTION, NeoForgeRegistries.ATTACHMENT_TYPES);
        for (ModContainer container : MODS.values()) {
            registries.forEach(registry -> container.getEventBus().post(new RegisterEvent(registry)));
            ForgeHooks.onRegisterEntries(container.getEventBus());
            ForgeHooks.onEntityAttributeCreation(container.getEventBus());
            for (ModConfig config : container.getConfigs()) {
                config.spec().acceptConfig(FMLPaths.CONFIGDIR.get().resolve(config.fileName()));
            }
            container.getEventBus().post(new FMLCommonSetupEvent());
            ForgeHooks.onCommonSetup(container.getEventBus());
            if (side == Dist.CLIENT) {
                registerRenderers(container.getEventBus());
                container.getEventBus().post(new FMLClientSetupEvent());
                ForgeHooks.onClientSetup(container.getEventBus());
            }
            container.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        loadData();
        bindMaidExtensions(classes);
        if (ModList.get().isLoaded("jade")) {
            snownee.jade.StandInJade.loadPlugins(classes, side == Dist.CLIENT);
        }
    }

    /**
     * The data the game loads from the mods' resources: data/<namespace>/damage_type/<path>.json (a damage type by
     * its message id) and data/<namespace>/tags/item/<path>.json (the items listed under "values").
     */
    private static void loadData() {
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("data"))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path data = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                        String[] parts = data.relativize(file).toString().replace(java.io.File.separatorChar, '/').split("/", 3);
                        boolean damageType = parts.length == 3 && parts[1].equals("damage_type");
                        if (!damageType && !(parts.length == 3 && parts[1].equals("tags") && parts[2].startsWith("item/"))) {
                            continue;
                        }
                        JsonObject json;
                        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            json = JsonParser.parseReader(reader).getAsJsonObject();
                        }
                        String path = parts[2].substring(damageType ? 0 : "item/".length(), parts[2].length() - ".json".length());
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[0], path);
                        if (damageType) {
                            Registry.register(DamageTypes.REGISTRY, id, new DamageType(json.get("message_id").getAsString()));
                        } else {
                            TagKey<Item> tag = ItemTags.create(id);
                            json.getAsJsonArray("values").forEach(value -> BuiltInRegistries.ITEM
                                    .getOptional(ResourceLocation.parse(value.getAsString())).ifPresent(item -> BuiltInRegistries.ITEM.addToTag(tag, item)));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Failed to load the mods' data", e);
        }
    }

    /** The maid mod's part: it makes each @LittleMaidExtension class and lets it bind its baubles. */
    private static void bindMaidExtensions(List<Class<?>> classes) {
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(LittleMaidExtension.class) && ILittleMaid.class.isAssignableFrom(type)) {
                try {
                    ((ILittleMaid) type.getDeclaredConstructor().newInstance()).bindMaidBauble(BaubleManager.getInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Failed to make maid extension " + type, e);
                }
            }
        }
    }

    private static void construct(Class<?> type, String modId) {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus, type);
        MODS.put(modId, container);
        ModList.get().add(container);
        loadLanguage(modId);
        try {
            for (var constructor : type.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    args[i] = params[i] == IEventBus.class ? modBus : params[i] == ModContainer.class ? container : null;
                }
                constructor.newInstance(args);
                return;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e);
        }
    }

    private static void loadLanguage(String modId) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (in == null) {
                return;
            }
            Map<String, String> entries = new LinkedHashMap<>();
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            Language.getInstance().putAll(entries);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read the language file of " + modId, e);
        }
    }

    private static void registerSubscriber(Class<?> type, Dist side) {
        IEventBus modBus = MODS.isEmpty() ? null : MODS.values().iterator().next().getEventBus();
        EventBusSubscriber neo = type.getAnnotation(EventBusSubscriber.class);
        net.minecraftforge.fml.common.Mod.EventBusSubscriber forge =
                type.getAnnotation(net.minecraftforge.fml.common.Mod.EventBusSubscriber.class);
        IEventBus bus;
        if (neo != null && List.of(neo.value()).contains(side)) {
            bus = neo.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
        } else if (forge != null && Stream.of(forge.value()).anyMatch(d -> d.name().equals(side.name()))) {
            bus = forge.bus() == net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
        } else {
            return;
        }
        if (bus == null) {
            return;
        }
        SUBSCRIBERS.add(type);
        boolean hasNeoListeners = false;
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(net.neoforged.bus.api.SubscribeEvent.class)) {
                hasNeoListeners = true;
            }
            net.minecraftforge.eventbus.api.SubscribeEvent forgeListener =
                    method.getAnnotation(net.minecraftforge.eventbus.api.SubscribeEvent.class);
            if (forgeListener != null && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                addForgeListener(bus, method, forgeListener);
            }
        }
        if (hasNeoListeners) {
            bus.register(type);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addForgeListener(IEventBus bus, Method method,
                                                          net.minecraftforge.eventbus.api.SubscribeEvent annotation) {
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        method.setAccessible(true);
        bus.addListener(EventPriority.valueOf(annotation.priority().name()), annotation.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Listener " + method + " failed", e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    /** The classes of every class-path folder but the stand-in host's own. */
    private static List<Class<?>> modClasses() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> found = new ArrayList<>();
        try {
            Path host = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (URL url : Collections.list(loader.getResources(""))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path root = Paths.get(url.toURI());
                if (root.equals(host)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                        try {
                            found.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                        } catch (ClassNotFoundException | LinkageError skipped) {
                            // not loadable on this side
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Failed to scan the class path for mods", e);
        }
        return found;
    }

    /** The client's part of loading: the mod registers its model layers and entity renderers, which are then made. */
    private static void registerRenderers(IEventBus modBus) {
        Map<net.minecraft.client.model.geom.ModelLayerLocation, net.minecraft.client.model.geom.builders.LayerDefinition> layers =
                new java.util.HashMap<>();
        modBus.post(new net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions(layers));
        modBus.post(new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers());
        modBus.post(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
        Minecraft.getInstance().getEntityRenderDispatcher().reload(layers);
    }
}
