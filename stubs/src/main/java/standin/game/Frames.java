// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin.game;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/**
 * A frame as the game renders one, seen from the camera entity's eyes: the lightmap update, the
 * camera, a 70 degree projection, then the level renderer's frame into the main render target over a
 * sky-blue clear, then the open screen. The game loop renders one after each tick; the frame command
 * also writes the main target to a PNG file. The stand-in draws no sky, entities or GUI of its own.
 */
final class Frames {
    private final Minecraft minecraft;

    Frames(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    void frame(Path file) throws IOException {
        if (minecraft.m_91288_() == null || minecraft.f_91073_ == null) throw new IllegalStateException("no player to look from");
        render();
        RenderTarget target = minecraft.m_91385_();
        write(target.f_83917_, target.f_83918_, file);
    }

    /** One frame of the game loop; none without a level and a camera entity. */
    void render() {
        Entity eye = minecraft.m_91288_();
        if (eye == null || minecraft.f_91073_ == null) return;
        minecraft.runAllTasks();
        minecraft.f_91063_.m_109154_().updateLightTexture(1.0F);
        Vec3 position = new Vec3(eye.m_20185_(), eye.m_20188_(), eye.m_20189_());
        FluidState fluid = minecraft.f_91073_.m_6425_(new BlockPos.MutableBlockPos().m_122169_(position.f_82479_,
                position.f_82480_, position.f_82481_));
        Camera camera = minecraft.f_91063_.m_109153_();
        camera.setup(eye, position, fluid.m_205070_(FluidTags.f_13131_) ? FogType.WATER
                : fluid.m_205070_(FluidTags.f_13132_) ? FogType.LAVA : FogType.NONE);
        PoseStack pose = new PoseStack();
        Vec3 look = eye.m_20154_();
        pose.m_85850_().m_252922_().rotateX((float) Math.asin(-look.f_82480_))
                .rotateY((float) (Math.atan2(-look.f_82479_, look.f_82481_) + Math.PI));
        RenderTarget target = minecraft.m_91385_();
        // The far plane is fixed at 512 here, whereas the game derives it from the render
        // distance.
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70.0D),
                target.f_83917_ / (float) target.f_83918_, 0.05F, 512.0F);
        RenderSystem.setProjectionMatrix(projection, null);
        // Oculus prepares the pack's pipeline for the dimension before the level is drawn.
        if (ModList.get().isLoaded("oculus")) Iris.getPipelineManager().preparePipeline(Iris.getCurrentDimension());
        target.m_83947_(true);
        GL11.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL11.glClearDepth(1.0D);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        // The partial tick is fixed at 1.0 here, whereas the game passes the frame's progress
        // between ticks, so nothing is interpolated between ticks.
        minecraft.f_91060_.renderLevel(pose, 1.0F, System.nanoTime(), false, camera, minecraft.f_91063_,
                minecraft.f_91063_.m_109154_(), projection);
        // The screen is drawn with the mouse at 0,0 here, not at the real cursor position.
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_88315_(new GuiGraphics(), 0, 0, 1.0F);
        target.m_83947_(true);
    }

    /** The bound target's colour, rows turned top first. */
    private static void write(int width, int height, Path file) throws IOException {
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int at = ((height - 1 - y) * width + x) * 4;
                image.setRGB(x, y, (pixels.get(at) & 255) << 16 | (pixels.get(at + 1) & 255) << 8 | pixels.get(at + 2) & 255);
            }
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        ImageIO.write(image, "png", file.toFile());
    }
}
