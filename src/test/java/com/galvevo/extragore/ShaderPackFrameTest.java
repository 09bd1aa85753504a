package com.galvevo.extragore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The level frame under a shader pack: the stand-in client with Embeddium, Oculus and its stand-in pack. */
class ShaderPackFrameTest {
    /**
     * A pool in the sun and a roof whose shadow falls beside it; a zombie on the water bleeds, then
     * one in the shadow, then the pack is switched off and on.
     */
    private static final String SESSION = """
            fill -10 62 -10 10 63 10 minecraft:stone
            fill -6 63 -6 -1 63 -1 minecraft:water
            fill 1 67 -2 8 67 8 minecraft:stone
            player 0 64 -9 0 30
            entity pool minecraft:zombie -3.5 64 -3.5
            entity shade minecraft:zombie 4 64 2
            print
            tick
            print
            tick
            print
            health pool 10
            tick 30
            health shade 10
            tick 30
            print
            frame pack.png
            shaderpack off
            tick 2
            frame off.png
            shaderpack standin_pack
            tick 2
            frame on.png
            """;

    /** A zombie behind a red stained glass wall bleeds onto the floor there. */
    private static final String GLASS = """
            fill -8 63 -8 8 63 8 minecraft:stone
            player 0 64 -5 0 20
            entity z minecraft:zombie 0 64 0 180
            tick 20
            frame open.png
            fill -3 64 -2 3 67 -2 minecraft:red_stained_glass
            tick
            frame glass.png
            health z 4
            tick 40
            frame blood.png
            """;

    /** The player under water looks up at a zombie bleeding on the pool's surface. */
    private static final String BELOW = """
            fill -8 58 -8 8 63 8 minecraft:stone
            fill -6 59 -6 6 63 6 minecraft:water
            player 0 60.2 -4 0 -40
            entity a minecraft:zombie 0 63.5 0 180
            tick 20
            damage a minecraft:mob_attack
            health a 2
            tick 80
            frame below.png
            """;

    /**
     * Zombies bleed on stone, then on a pool filled under them; each frame is taken under the
     * stand-in pack and under a copy of it whose particle program has an input of its own.
     */
    private static final String OWN_INPUT = """
            fill -10 62 -10 10 63 10 minecraft:stone
            player 0 64 -9 0 30
            entity pool minecraft:zombie -3.5 64 -3.5
            entity shade minecraft:zombie 4 64 2
            tick
            health pool 10
            tick 30
            health shade 10
            tick 30
            frame ground.png
            shaderpack own_input
            frame ground_own.png
            fill -6 63 -6 -1 63 -1 minecraft:water
            health pool 5
            tick 30
            frame water_own.png
            shaderpack standin_pack
            frame water.png
            """;

    @TempDir
    Path run;

    /**
     * The pack's pipeline takes the generic adapter; the loading screen closes once the blood is
     * prepared; blood is drawn through the pack's programs, lit in the sun and darkened by the pack's
     * shadow, and stays drawn when the pack is switched off and on; nothing on the path warns.
     */
    @Test
    void bloodIsDrawnThroughTheStandInPacksProgramsInSunAndShadow() throws Exception {
        String output = session(SESSION);
        assertEquals(List.of("ReceivingLevelScreen", "ReceivingLevelScreen", "none", "none"), ClientSessionTest.values(output, "screen"));
        assertEquals("generic", ClientSessionTest.values(output, "shader adapter").get(3));
        int[] pixels = green(run.resolve("pack.png"));
        assertTrue(pixels[0] > 100, "no blood in the sun: " + pixels[0]);
        assertTrue(pixels[1] > 100, "no blood in the shadow: " + pixels[1]);
        assertTrue(green(run.resolve("off.png"))[0] > 100, "no blood with the pack off");
        assertTrue(green(run.resolve("on.png"))[0] > 100, "no blood with the pack on again");
        assertFalse(output.contains("WARN") || output.contains("ERROR"), output);
    }

    /**
     * Blood behind stained glass is drawn before the glass, which tints it; nothing on the path
     * warns.
     */
    @Test
    void bloodBehindStainedGlassIsSeenTintedThroughIt() throws Exception {
        String output = session(GLASS);
        BufferedImage open = ImageIO.read(run.resolve("open.png").toFile());
        BufferedImage glass = ImageIO.read(run.resolve("glass.png").toFile());
        BufferedImage blood = ImageIO.read(run.resolve("blood.png").toFile());
        int tinted = 0;
        for (int y = 0; y < open.getHeight(); y++) for (int x = 0; x < open.getWidth(); x++) {
            if (open.getRGB(x, y) == glass.getRGB(x, y)) continue;
            // The green blood, its red raised and its blue lowered by the red glass.
            int rgb = blood.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            if (g > r && r > b + 20) tinted++;
        }
        assertTrue(tinted > 100, "no blood seen through the glass: " + tinted);
        assertFalse(output.contains("WARN") || output.contains("ERROR"), output);
    }

    /** Blood floating on water is drawn before the water, also seen from below its surface. */
    @Test
    void bloodFloatingOnWaterIsSeenFromBelow() throws Exception {
        session(BELOW);
        BufferedImage below = ImageIO.read(run.resolve("below.png").toFile());
        int seen = 0;
        for (int y = 0; y < below.getHeight(); y++) for (int x = 0; x < below.getWidth(); x++) {
            // The green blood through the water; the surface itself is bluer, the walls grey.
            int rgb = below.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            if (g > r + 40 && b < g + 40) seen++;
        }
        assertTrue(seen > 1000, "no blood seen from below the water: " + seen);
    }

    /**
     * A pack particle input on location 4, past the four particle inputs, moves the blood clip
     * input to location 5; the blood is drawn as under the stand-in pack, on stone and on water.
     */
    @Test
    void aPackParticleInputOnLocation4LeavesTheBloodAsDrawn() throws Exception {
        Path pack = Path.of("").toAbsolutePath().resolveSibling("stubs").resolve("example/shaderpacks/standin_pack/shaders");
        Path own = Files.createDirectories(run.resolve("shaderpacks/own_input/shaders"));
        try (Stream<Path> files = Files.list(pack)) {
            for (Path file : files.toList()) Files.copy(file, own.resolve(file.getFileName().toString()));
        }
        Path vertex = own.resolve("gbuffers_textured.vsh");
        Files.writeString(vertex, Files.readString(vertex)
                .replace("in vec4 iris_Color;", "in vec4 iris_Color;\nlayout(location = 4) in vec4 at_own;")
                .replace("color = iris_Color;", "color = at_own.x > 1e30 ? vec4(0.0) : iris_Color;"));
        session(OWN_INPUT);
        for (String frame : List.of("ground", "water")) {
            assertArrayEquals(pixels(run.resolve(frame + ".png")), pixels(run.resolve(frame + "_own.png")), frame);
        }
    }

    /** Runs the script with Embeddium, Oculus and the stand-in pack chosen in Oculus's settings. */
    private String session(String script) throws Exception {
        Path pack = Path.of("").toAbsolutePath().resolveSibling("stubs").resolve("example/shaderpacks/standin_pack");
        Files.createDirectories(run.resolve("shaderpacks"));
        try (Stream<Path> files = Files.walk(pack)) {
            for (Path file : files.toList()) Files.copy(file, run.resolve("shaderpacks/standin_pack").resolve(pack.relativize(file).toString()));
        }
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/oculus.properties"), "shaderPack=standin_pack\nenableShaders=true\n");
        return ClientSessionTest.session(run, VanillaFrameTest.CONFIG, VanillaFrameTest.PROFILE, script, "embeddium", "oculus");
    }

    private static int[] pixels(Path png) throws Exception {
        BufferedImage image = ImageIO.read(png.toFile());
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Pixels of the profile's green blood: bright ones, then darkened ones. */
    private static int[] green(Path png) throws Exception {
        BufferedImage image = ImageIO.read(png.toFile());
        int[] count = new int[2];
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
            int rgb = image.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            if (g > 2 * r && g > 2 * b && g > 20) count[g >= 110 ? 0 : 1]++;
        }
        return count;
    }
}
