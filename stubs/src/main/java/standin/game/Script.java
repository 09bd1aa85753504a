// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.game;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.galvevo.booklinggear.api.extragore.ExtraGoreIntegration;

import net.irisshaders.iris.Iris;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Plays a session script line by line, as the game and its server would: the world is built by
 * commands, the server's packets go through the client packet listener, and ticks and frames run the
 * game loop. Entities stand where they are put.
 */
final class Script {
    private record Damage(String id, String message, TagKey<DamageType> tag) {
    }

    /** The damage types the stand-in's server knows, with their message ids and tags. */
    private static final List<Damage> DAMAGE_TYPES = List.of(new Damage("player_attack", "player", null),
            new Damage("mob_attack", "mob", null), new Damage("mob_attack_no_aggro", "noAggroMob", null),
            new Damage("thorns", "thorns", null), new Damage("magic", "magic", null),
            new Damage("indirect_magic", "indirectMagic", null), new Damage("generic", "generic", null),
            new Damage("fall", "fall", DamageTypeTags.f_268549_), new Damage("arrow", "arrow", DamageTypeTags.f_268524_),
            new Damage("lava", "lava", DamageTypeTags.f_268745_), new Damage("explosion", "explosion", DamageTypeTags.f_268415_));

    private final PrintStream out;
    private final Minecraft minecraft;
    private final Frames frames;
    private final ClientPacketListener connection;
    /** The game's resource reload; returns the shaders it loaded. */
    private final Callable<List<ShaderInstance>> reload;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> damageTypes = new HashMap<>();
    private final Map<String, Entity> entities = new LinkedHashMap<>();
    private ClientLevel level;
    private boolean shutDown;

    Script(PrintStream out, Minecraft minecraft, Frames frames, Callable<List<ShaderInstance>> reload) {
        this.out = out;
        this.minecraft = minecraft;
        this.frames = frames;
        this.connection = new ClientPacketListener(minecraft);
        this.reload = reload;
        ForgeRegistries.BLOCKS.register(new ResourceLocation("air"), Blocks.f_50016_);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("stone"), new Block(new Block.Properties()));
        ForgeRegistries.BLOCKS.register(new ResourceLocation("water"), Blocks.f_49990_);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("lava"), Blocks.f_49991_);
        for (String colour : List.of("white", "red", "green", "blue")) {
            Block glass = new Block(new Block.Properties().noOcclusion());
            ForgeRegistries.BLOCKS.register(new ResourceLocation(colour + "_stained_glass"), glass);
            ItemBlockRenderTypes.setRenderLayer(glass, RenderType.m_110466_());
        }
        ItemBlockRenderTypes.setRenderLayer(Fluids.f_76193_, RenderType.m_110466_());
        ChestBlock chest = new ChestBlock();
        ForgeRegistries.BLOCKS.register(new ResourceLocation("chest"), chest);
        minecraft.m_167982_().register(chest.type(), new ChestRenderer());
        ForgeRegistries.BLOCKS.register(new ResourceLocation("piston"), new PistonBaseBlock());
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("player"), new EntityType<>(MobCategory.MISC, 0.6F, 1.8F));
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("zombie"), new EntityType<>(MobCategory.MONSTER, 0.6F, 1.95F));
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("cow"), new EntityType<>(MobCategory.CREATURE, 0.9F, 1.4F));
        for (Damage damage : DAMAGE_TYPES) {
            ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation(damage.id()));
            Holder.Reference<DamageType> holder = new Holder.Reference<>(key, new DamageType(damage.message()));
            if (damage.tag() != null) holder.bindTag(damage.tag());
            damageTypes.put(key, holder);
        }
    }

    void play(Path file) throws Exception {
        List<String> lines = Files.readAllLines(file);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replaceFirst("#.*", "").trim();
            if (line.isEmpty()) continue;
            try {
                run(line.split("\\s+"));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file.getFileName() + ":" + (n + 1) + ": " + line + ": " + e.getMessage(), e);
            }
        }
        if (!shutDown) shutdown();
    }

    private void run(String[] a) throws Exception {
        if (shutDown && !a[0].equals("print")) throw new IllegalStateException("the game has shut down");
        switch (a[0]) {
            case "block" -> {
                BlockPos pos = new BlockPos(i(a[1]), i(a[2]), i(a[3]));
                level();
                connection.handleBlockUpdate(new ClientboundBlockUpdatePacket(pos, block(a[4]).m_49966_()));
            }
            case "piston" -> connection.handleBlockEvent(new ClientboundBlockEventPacket(new BlockPos(i(a[1]), i(a[2]), i(a[3])),
                    block("minecraft:piston"), 0, Direction.valueOf(a[4].toUpperCase(Locale.ROOT)).ordinal()));
            case "fill" -> fill(i(a[1]), i(a[2]), i(a[3]), i(a[4]), i(a[5]), i(a[6]), a[7]);
            case "player" -> {
                LocalPlayer player = new LocalPlayer(type("player"), level());
                add("player", player, a, 1);
                minecraft.f_91074_ = player;
                minecraft.setCameraEntity(player);
                connection.handleSetHealth(new ClientboundSetHealthPacket(player.m_21223_()));
            }
            case "entity" -> {
                LivingEntity entity = new LivingEntity(type(a[2]), level());
                add(a[1], entity, a, 3);
                // The server follows a spawn with the entity's synced values, its health among them.
                connection.handleSetEntityData(new ClientboundSetEntityDataPacket(entity.m_19879_(),
                        List.of(new SynchedEntityData.DataValue<>(LivingEntity.DATA_HEALTH_ID.m_135015_(), entity.m_21223_()))));
            }
            case "swing" -> {
                LocalPlayer player = minecraft.f_91074_;
                if (player == null) throw new IllegalStateException("no player");
                // Only the Forge event is posted and the cooldown reset; no attack packet is sent
                // and no damage is dealt, which the damage command supplies instead.
                MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, entity(a[1])));
                player.resetAttackStrengthTicker();
            }
            case "damage" -> {
                Holder<DamageType> type = damageTypes.get(ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation(a[2])));
                if (type == null) throw new IllegalArgumentException("unknown damage type " + a[2]);
                int cause = a.length > 3 ? entity(a[3]).m_19879_() : -1;
                connection.handleDamageEvent(new ClientboundDamageEventPacket(entity(a[1]).m_19879_(), type, cause, cause, Optional.empty()));
            }
            case "health" -> {
                float health = Float.parseFloat(a[2]);
                if (entity(a[1]) == minecraft.f_91074_) connection.handleSetHealth(new ClientboundSetHealthPacket(health));
                else connection.handleSetEntityData(new ClientboundSetEntityDataPacket(entity(a[1]).m_19879_(),
                        List.of(new SynchedEntityData.DataValue<>(LivingEntity.DATA_HEALTH_ID.m_135015_(), health))));
            }
            case "death" -> connection.handleEntityEvent(new ClientboundEntityEventPacket(entity(a[1]), (byte) 3));
            case "config" -> config(a[1], a[2], a[3]);
            case "tick" -> {
                for (int t = a.length > 1 ? i(a[1]) : 1; t > 0; t--) tick();
            }
            case "frame" -> frames.frame(FMLPaths.GAMEDIR.get().resolve(a[1]));
            case "graphics" -> {
                minecraft.f_91066_.m_232060_().set(GraphicsStatus.valueOf(a[1].toUpperCase(Locale.ROOT)));
                minecraft.f_91060_.allChanged();
            }
            case "reload" -> {
                Map<String, Integer> programs = new TreeMap<>();
                for (ShaderInstance shader : reload.call()) programs.put(shader.getName(), shader.m_108943_());
                out.println("shader programs: " + programs);
            }
            case "booklinggear" -> booklinggear(a);
            case "shaderpack" -> {
                if (!ModList.get().isLoaded("oculus")) throw new IllegalStateException("Oculus is not loaded (--with embeddium,oculus)");
                Iris.setShaderPack(a[1].equals("off") ? null : a[1]);
            }
            case "unload" -> unload();
            case "shutdown" -> shutdown();
            case "print" -> Report.print(out, level, entities.size());
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    /**
     * One turn of the game loop: queued tasks, the config file watcher, the open screen's tick, the tick
     * events around the entities' tick, then a frame.
     */
    private void tick() {
        minecraft.runAllTasks();
        // Changed config files are picked up by polling once per tick here; Forge watches them on
        // a background thread.
        ConfigTracker.INSTANCE.reloadChanged();
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // Only the local player ticks here; the game also ticks every entity in the level, so
        // other entities never move.
        if (minecraft.f_91074_ != null) minecraft.f_91074_.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // Exactly one frame is drawn per tick here; the game draws frames independently of its
        // tick rate.
        frames.render();
    }

    /** The level the world commands build; joining one on first use, as the game joins a world. */
    private ClientLevel level() {
        if (level == null) {
            DamageSources sources = new DamageSources(damageTypes);
            Holder<Biome> plains = new Holder.Reference<>(ResourceKey.create(Registries.BIOME, new ResourceLocation("plains")),
                    new Biome(0x050533));
            level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld")), -64, 384,
                    plains, sources);
            minecraft.f_91073_ = level;
            minecraft.m_91152_(new ReceivingLevelScreen());
        }
        return level;
    }

    private static Block block(String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        return block;
    }

    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, String id) {
        Block block = block(id);
        ClientLevel target = level();
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    target.setBlock(new BlockPos(x, y, z), block.m_49966_(), 19);
    }

    /** Places a new entity from the coordinates at a[from..from+2] and the optional yaw and pitch after them. */
    private void add(String name, Entity entity, String[] a, int from) {
        if (entities.containsKey(name)) throw new IllegalArgumentException("there is already an entity named " + name);
        entity.setPos(d(a[from]), d(a[from + 1]), d(a[from + 2]));
        entity.setRot(a.length > from + 3 ? (float) d(a[from + 3]) : 0.0F, a.length > from + 4 ? (float) d(a[from + 4]) : 0.0F);
        level.addEntity(entity);
        entities.put(name, entity);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> type(String id) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        if (type == null) throw new IllegalArgumentException("unknown entity type " + id);
        return (EntityType<T>) type;
    }

    private Entity entity(String name) {
        Entity entity = entities.get(name);
        if (entity == null) throw new IllegalArgumentException("no entity named " + name);
        return entity;
    }

    /** booklinggear asks the integration providers for a texture group's previews, a reload or the features turned off. */
    private void booklinggear(String[] a) {
        for (ExtraGoreIntegration.Provider provider : ExtraGoreIntegration.providers()) {
            switch (a[1]) {
                case "textures" -> out.println("booklinggear textures " + a[2] + ": " + provider.textures(a[2]).stream()
                        .map(t -> String.format(Locale.ROOT, "%s %dx%d at %.4f,%.4f", t.atlas(), t.width(), t.height(), t.minU(), t.minV()))
                        .toList());
                case "reload" -> provider.reload();
                case "disabled" -> out.println("booklinggear disabled features: " + provider.disabledFeatures());
                default -> throw new IllegalArgumentException("unknown booklinggear request " + a[1]);
            }
        }
    }

    /** Changes one value of a TOML file under the run's config folder, as a person editing it would. */
    private static void config(String file, String key, String value) {
        Path path = FMLPaths.CONFIGDIR.get().resolve(file);
        if (!Files.isRegularFile(path)) throw new IllegalArgumentException("no config file " + path);
        try (CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance()).preserveInsertionOrder().build()) {
            config.load();
            Object parsed = value.equals("true") || value.equals("false") ? Boolean.valueOf(value)
                    : value.matches("-?\\d+") ? Integer.valueOf(value)
                    : value.matches("-?\\d*\\.\\d+") ? Double.valueOf(value) : value;
            config.set(key, parsed);
            config.save();
        }
    }

    /** Leaving the world: logging out, then the level's unload, then the client drops level and player. */
    private void unload() {
        if (level == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
        minecraft.setCameraEntity(null);
        level = null;
        entities.clear();
    }

    /** Closing the game: the shutdown event; nothing runs after it but print. */
    private void shutdown() {
        MinecraftForge.EVENT_BUS.post(new GameShuttingDownEvent());
        shutDown = true;
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
