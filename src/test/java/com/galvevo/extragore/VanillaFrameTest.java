/*
 * Drives the client session helper with scripted levels and checks the result two ways: the
 * printed screen state, and screenshots written into the per-test directory. Every scenario shares
 * one config, which turns off health count scaling and damage scaling, so blood depends only on
 * the profile's per-group count and colour. The glass tests run one script that saves four frames.
 * glassPixels then masks the pixels the glass wall changed and, inside that mask, counts green
 * blood tinted blue and plain red blood. Frames can be read only after session returns, since the
 * script's frame commands write them.
 */
package com.galvevo.extragore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game's level frame without a shader pack, through the stand-in client: loading, glass, Fabulous. */
class VanillaFrameTest {
    /** Zombies bleed green, cows red, by count and colour only. */
    static final String CONFIG = """
            [particle_scaling.health]
            count_enabled = false
            [particle_scaling.damage]
            enabled = false
            """;
    /**
     * Both groups emit 24 particles. The green zombie colour is what tinted() looks for behind the
     * blue glass, and the red cow colour is what the red-dominance check counts in front of it.
     */
    static final String PROFILE = """
            {"version": 1, "defaults": {}, "groups": {
              "zombies": {"entities": ["minecraft:zombie"], "count": 24, "color": "#22AA22"},
              "cows": {"entities": ["minecraft:cow"], "count": 24, "color": "#CC2222"}}}
            """;
    /**
     * A zombie behind a blue glass wall, a cow in front of it; frames without the wall, with it, just
     * after both bleed, while the blood flies, and once it has settled on the floor.
     */
    private static final String GLASS = """
            fill -12 63 -12 12 63 12 minecraft:stone
            player 0 64 -5
            entity back minecraft:zombie 0 64 3 180
            entity front minecraft:cow 0 64 -2 180
            tick 10
            frame open.png
            fill -3 64 0 3 66 0 minecraft:blue_stained_glass
            tick
            frame glass.png
            health back 10
            health front 10
            tick 2
            frame blood.png
            tick 20
            frame settled.png
            """;

    /**
     * JUnit supplies a fresh directory for each test. The session writes its frame files here, and
     * glassPixels reads them back from the same place.
     */
    @TempDir
    Path run;

    private String session(String script) throws Exception {
        // Passes this class's config and profile, so every scenario bleeds under the same
        // settings.
        return ClientSessionTest.session(run, CONFIG, PROFILE, script);
    }

    /**
     * Each print records one screen value, read back in order: before any tick, after the first
     * tick and after the second.
     */
    @Test
    void enteringALevelKeepsItsLoadingScreenUntilBloodIsPrepared() throws Exception {
        // The water is translucent terrain in view, so the first frame prepares the capture as well.
        String output = session("""
                fill -12 63 -12 12 63 12 minecraft:stone
                block 0 64 0 minecraft:water
                player 0 64 -3
                print
                tick
                print
                tick
                print
                """);
        // The first tick's close comes before any frame prepared the blood; the next one closes it.
        assertEquals(List.of("ReceivingLevelScreen", "ReceivingLevelScreen", "none"), ClientSessionTest.values(output, "screen"));
    }

    @Test
    void bloodBehindStainedGlassIsSeenThroughItAndBloodInFrontCoversIt() throws Exception {
        // Returns only after the whole script has run, so all four PNG files exist when
        // glassPixels opens them.
        session(GLASS);
        int[] seen = glassPixels();
        // Each check needs more than 100 matching pixels, so a few stray matches cannot pass it.
        assertTrue(seen[0] > 100, "no blood seen through the glass: " + seen[0]);
        assertTrue(seen[1] > 100, "no blood in front of the glass: " + seen[1]);
        assertTrue(seen[2] > 100, "no settled blood seen through the glass: " + seen[2]);
    }

    @Test
    void fabulousGraphicsDrawTheBloodInItsOrder() throws Exception {
        // The setting line comes first, so the floor, the entities and the glass are all placed
        // and drawn under Fabulous graphics.
        session("graphics fabulous\n" + GLASS);
        int[] seen = glassPixels();
        assertTrue(seen[0] > 100, "no blood seen through the glass: " + seen[0]);
        assertTrue(seen[1] > 100, "no blood in front of the glass: " + seen[1]);
        assertTrue(seen[2] > 100, "no settled blood seen through the glass: " + seen[2]);
    }

    /**
     * Embeddium draws the terrain: its draw hooks bound and peel the translucent batches, so blood is
     * ordered against the glass as in the plain game, also after a resource reload, and nothing on
     * this path logs a warning or an error.
     */
    @Test
    void withEmbeddiumBloodBehindStainedGlassIsSeenThroughItAndBloodInFrontCoversIt() throws Exception {
        // The reload and an extra tick go in just before the last frame, so the settled frame is
        // taken after the resources reload. The trailing argument picks the Embeddium session.
        String output = ClientSessionTest.session(run, CONFIG, PROFILE, GLASS.replace("frame settled.png", "reload\ntick\nframe settled.png"),
                "embeddium");
        int[] seen = glassPixels();
        assertTrue(seen[0] > 100, "no blood seen through the glass: " + seen[0]);
        assertTrue(seen[1] > 100, "no blood in front of the glass: " + seen[1]);
        assertTrue(seen[2] > 100, "no settled blood seen through the glass after the reload: " + seen[2]);
        // Any WARN or ERROR text anywhere in the session output fails the test, with the whole
        // output as the message.
        assertFalse(output.contains("WARN") || output.contains("ERROR"), output);
    }

    /**
     * Over the pixels the glass covers: those where green blood shows tinted by the blue glass, those
     * of plain red blood, untinted, and those where the settled green blood shows tinted.
     */
    private int[] glassPixels() throws Exception {
        BufferedImage open = ImageIO.read(run.resolve("open.png").toFile());
        BufferedImage glass = ImageIO.read(run.resolve("glass.png").toFile());
        BufferedImage blood = ImageIO.read(run.resolve("blood.png").toFile());
        BufferedImage settled = ImageIO.read(run.resolve("settled.png").toFile());
        int[] seen = new int[3];
        // Only the open frame's width and height bound the loop, so all four frames must share its
        // size.
        for (int y = 0; y < open.getHeight(); y++) for (int x = 0; x < open.getWidth(); x++) {
            // A pixel the glass wall did not change lies outside the glass and is skipped, so only
            // covered pixels are counted.
            if (open.getRGB(x, y) == glass.getRGB(x, y)) continue;
            // The shifts and masks pull out the red, green and blue bytes and drop alpha. Because
            // >> binds tighter than &, rgb >> 16 & 255 is the red byte.
            int rgb = blood.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            if (tinted(rgb)) seen[0]++;
            // A pixel counts as red when red is more than twice each other channel. For example,
            // (200, 60, 50) counts because 200 > 120 and 200 > 100.
            if (r > 2 * g && r > 2 * b) seen[1]++;
            // The settled check reads the settled frame at the same covered pixel, so blood lying
            // on the floor behind the glass also counts.
            if (tinted(settled.getRGB(x, y))) seen[2]++;
        }
        return seen;
    }

    /**
     * Green must exceed red by more than 40, and blue must exceed red by more than 20. (20, 90,
     * 120) passes, while bare blue glass such as (20, 30, 200) fails the green test, so green
     * blood has to show through.
     */
    private static boolean tinted(int rgb) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return g > r + 40 && b > r + 20;
    }
}
