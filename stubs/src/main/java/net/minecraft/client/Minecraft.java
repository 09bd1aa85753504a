// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** The client: one instance, made by whoever starts the game; tasks given to execute wait for runAllTasks. */
public class Minecraft implements Executor {
    private static Minecraft instance;
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    /** level, player, screen */
    @Nullable
    public ClientLevel f_91073_;
    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public Screen f_91080_;
    /** options, font, gameRenderer, levelRenderer */
    public final Options f_91066_ = new Options();
    public final Font font = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final LevelRenderer f_91060_ = new LevelRenderer();
    private final RenderTarget mainRenderTarget;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager = new TextureManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new ModelBlockRenderer());
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    @Nullable
    private Overlay overlay;
    @Nullable
    private Entity cameraEntity;
    private boolean pause;

    public Minecraft(ResourceManager resourceManager, int width, int height) {
        this.resourceManager = resourceManager;
        this.mainRenderTarget = new TextureTarget(width, height, true, f_91002_);
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** useShaderTransparency: fabulous graphics */
    public static boolean m_91085_() {
        // Panoramic mode isn't checked, unlike the game, where it disables shader transparency.
        return instance.f_91066_.m_232060_().m_231551_() == GraphicsStatus.FABULOUS;
    }

    /** useAmbientOcclusion */
    public static boolean m_91086_() {
        return instance.f_91066_.ambientOcclusion().m_231551_();
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getBlockColors */
    public BlockColors m_91298_() {
        return blockColors;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getCameraEntity */
    @Nullable
    public Entity m_91288_() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    /** getOverlay */
    @Nullable
    public Overlay m_91265_() {
        return overlay;
    }

    /** isPaused */
    public boolean m_91104_() {
        // pause is never set in this stub, so this is always false; the game updates it each tick.
        return pause;
    }

    /** setScreen: the new screen is sized to the main target */
    public void m_91152_(@Nullable Screen screen) {
        this.f_91080_ = screen;
        // Unlike the game, the old screen's removed is not called and a null screen is not
        // replaced by the title or death screen.
        if (screen != null) screen.init(this, mainRenderTarget.f_83917_, mainRenderTarget.f_83918_);
    }

    /** Queues the task for the client thread. */
    @Override
    public void execute(Runnable task) {
        // Always queued here; the game runs a task at once when called on the client thread
        // outside its task loop.
        pendingRunnables.add(task);
    }

    /** Runs the queued tasks, including any they queue, as the client thread does each frame. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) task.run();
    }
}
