/*
 * Drives the Client from package standin through short text scripts and checks the mod's behaviour
 * from what each run prints and from the PNG frames it writes. Each test calls session, which
 * writes the client config, the default profile and the script into the JUnit temp folder. It then
 * either calls Client.run in this JVM or, when host mods are named, has launch start a separate
 * java process with the same class path. arguments finds the folders holding the compiled mod so
 * the client loads it, and values pulls labelled lines out of the output in printed order, so list
 * index n belongs to the n-th print step.
 */
package com.galvevo.extragore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;

/** Runs the stand-in client with the mod's compiled classes on small session scripts. */
class ClientSessionTest {
    /** Blood follows count and colour only: no health or damage scaling, no merging, no drips. */
    private static final String CONFIG = """
            [amalgamation]
            ground = false
            [drips]
            standard = false
            block_edge = false
            ceiling = false
            [particle_scaling.health]
            count_enabled = false
            [particle_scaling.damage]
            enabled = false
            """;
    /**
     * One group maps minecraft:zombie to a count of 24 and the colour #22AA22; the tests' expected
     * counts of 24 and the colour map "{#22AA22=24}" come straight from these two values.
     */
    private static final String PROFILE = """
            {"version": 1, "defaults": {}, "groups": {"zombies": {"entities": ["minecraft:zombie"], "count": 24, "color": "#22AA22"}}}
            """;
    /**
     * A stone floor from -12 to 12 at y 63 with the player and a zombie labelled z on it, then 10
     * ticks; tests append their own lines, and later commands such as "health z 14" address the
     * zombie through that label.
     */
    private static final String WORLD = """
            fill -12 63 -12 12 63 12 minecraft:stone
            player 0 64 -3
            entity z minecraft:zombie 0 64 0
            tick 10
            """;

    /**
     * JUnit gives each test a fresh folder, so configs, session.txt and frames from one test never
     * reach another.
     */
    @TempDir
    Path run;

    /**
     * Binds this test's folder, CONFIG and PROFILE and passes no host mods, so these sessions
     * always run inside the test JVM.
     */
    private String session(String script) throws Exception {
        return session(run, CONFIG, PROFILE, script);
    }

    /**
     * Runs the stand-in client in the run folder with this client config, default profile and script;
     * started with host mods (embeddium, oculus), in a JVM of its own, since Mixin is set up once per JVM.
     */
    static String session(Path run, String clientConfig, String profile, String script, String... hostMods) throws Exception {
        // Files.writeString truncates existing files, so calling session again on the same folder
        // replaces the config, profile and script instead of appending to them.
        Path config = run.resolve("config/extragore");
        Files.createDirectories(config.resolve("profiles/default"));
        Files.writeString(config.resolve("general_blood_config.toml"), clientConfig);
        Files.writeString(config.resolve("profiles/default/blood_entity_config.json"), profile);
        Path file = run.resolve("session.txt");
        Files.writeString(file, script);
        List<String> args = arguments(run, file);
        // With no host mods the client runs in this JVM and its return value is the output;
        // otherwise "--with" and the comma-joined names go in front, e.g. "--with embeddium,oculus
        // --mod ...", and the run moves into a child process.
        if (hostMods.length == 0) return Client.run(args.toArray(String[]::new));
        args.addAll(0, List.of("--with", String.join(",", hostMods)));
        return launch(args);
    }

    /** Runs the stand-in client in a JVM of its own and returns what it printed and logged. */
    private static String launch(List<String> args) throws Exception {
        // Uses the java executable of the running JVM, the class path from classPath and Client as
        // the main class, followed by the client's own arguments.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath(), Client.class.getName()));
        command.addAll(args);
        // Stderr is merged into stdout so logged warnings appear in the returned text; the whole
        // stream is read before waitFor so the child cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A nonzero exit code fails the test with the child's full output as the message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * The client's arguments: the folders holding the mod's classes and its resources (one folder
     * under Maven), its mixin config, the run folder and the script.
     */
    private static List<String> arguments(Path run, Path script) throws Exception {
        // A LinkedHashSet keeps the class root before the resource root and collapses them into
        // one entry when both resources sit under the same folder, so "--mod" is then passed only
        // once.
        Set<Path> roots = new LinkedHashSet<>();
        for (String resource : List.of("com/galvevo/extragore/ExtraGore.class", "META-INF/mods.toml")) {
            URL url = ClientSessionTest.class.getClassLoader().getResource(resource);
            // Path.of on the URI needs a file: URL, so both resources have to be found in
            // directories rather than inside a jar.
            Path path = Path.of(url.toURI());
            // Climbs one parent per path segment: "com/galvevo/extragore/ExtraGore.class" has 4
            // segments, so four getParent calls go from the class file to the folder holding com;
            // "META-INF/mods.toml" has 2.
            for (int i = resource.split("/").length; i > 0; i--) path = path.getParent();
            roots.add(path);
        }
        List<String> args = new ArrayList<>();
        for (Path root : roots) args.addAll(List.of("--mod", root.toString()));
        // The script path comes last, after the mixin config name and the run folder.
        args.addAll(List.of("--mixin.config", "extragore.mixins.json", "--run", run.toString(), script.toString()));
        return args;
    }

    /**
     * Collects the text after "label: " on every line that starts with the label, in output order;
     * (?m) makes ^ and $ match at each line, and the label is inserted as regex text, so the
     * labels used here are plain words, digits and spaces. No match gives an empty list, and a
     * later get(0) then throws.
     */
    static List<String> values(String output, String label) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("(?m)^" + label + ": (.*)$").matcher(output);
        while (matcher.find()) values.add(matcher.group(1));
        return values;
    }

    /**
     * Two prints give two entries per label: index 0 right after the hit, index 1 after the blood
     * has had 100 ticks to settle.
     */
    @Test
    void swingAndDamageOnZombieMakeProfileBloodThatSettlesOnStoneAndIsDrawn() throws Exception {
        String output = session(WORLD + """
                frame before.png
                swing z
                damage z minecraft:player_attack player
                health z 14
                tick
                print
                tick 100
                print
                frame after.png
                """);
        // Swing, damage and health packet together yield one event, and the count is still 1 at
        // the second print, so settling adds no events.
        assertEquals(List.of("1", "1"), values(output, "events emitted"));
        // Damage 6.00 is the drop from 20 to the 14 set by the health line.
        assertEquals("minecraft:zombie IMPACT damage 6.00 health 14.00/20.00", values(output, "last event").get(0));
        // Stays 24 through settling, since CONFIG turns off health and damage scaling, merging and
        // drips, which could otherwise change the count.
        assertEquals(List.of("24", "24"), values(output, "blood alive"));
        assertEquals("{#22AA22=24}", values(output, "blood colours").get(0));
        assertEquals("{minecraft:stone=24}", values(output, "blood resting").get(1));
        // before.png is taken before any hit, so it must have no green pixels at all, while
        // after.png must show more than 20.
        assertEquals(0, green(run.resolve("before.png")));
        assertTrue(green(run.resolve("after.png")) > 20);
    }

    /** Pixels of the frame in the profile's green. */
    private static int green(Path png) throws Exception {
        // Counts a pixel when green exceeds 60 and twice both red and blue: the profile colour
        // gives r 34, g 170, b 34 and passes, since 170 > 68.
        BufferedImage image = ImageIO.read(png.toFile());
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
            int rgb = image.getRGB(x, y), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            if (g > 60 && g > 2 * r && g > 2 * b) count++;
        }
        return count;
    }

    /** Blood that lands on a lava pool lies on the lava's surface and is drawn over it. */
    @Test
    void bloodOnLavaIsDrawnOnTheLavaSurface() throws Exception {
        // Stone at y 62 under a lava pool at y 63 from -6 to 6, so the zombie at the origin stands
        // over lava and its blood can only land on the pool.
        String output = session("""
                fill -12 62 -12 12 62 12 minecraft:stone
                fill -6 63 -6 6 63 6 minecraft:lava
                player 0 64 -8 0 30
                entity z minecraft:zombie 0 64 0
                tick 10
                health z 10
                tick 20
                print
                frame lava.png
                """);
        // All 24 particles rest on lava at the first print, none on the stone around the pool.
        assertEquals("{minecraft:lava=24}", values(output, "blood resting").get(0));
        assertTrue(green(run.resolve("lava.png")) > 20);
    }

    /** A health packet alone makes blood, and the F3 screen's particle count includes it. */
    @Test
    void healthPacketWithoutSwingMakesBloodThatTheF3CountIncludes() throws Exception {
        // Only a health packet, with no swing or damage line, must still make one event.
        String output = session(WORLD + """
                health z 10
                tick
                print
                """);
        assertEquals(List.of("1"), values(output, "events emitted"));
        assertEquals(List.of("24"), values(output, "blood alive"));
        // The F3 line must read exactly "P: 24. T: 2", its P value matching the 24 blood particles
        // alive.
        assertEquals(List.of("P: 24. T: 2"), values(output, "f3"));
    }

    @Test
    void deathEventMakesItsBurst() throws Exception {
        String output = session(WORLD + """
                death z
                tick
                print
                """);
        // With no damage line before it, the death event is reported as UNKNOWN with the full 20
        // health as damage and health 0.00.
        assertEquals("minecraft:zombie UNKNOWN damage 20.00 health 0.00/20.00", values(output, "last event").get(0));
        assertEquals(List.of("24"), values(output, "blood alive"));
    }

    @Test
    void changedConfigFileChangesTheSpawnedCount() throws Exception {
        // The first hit at health 14 prints 24; the config line then sets count_medium_percent to
        // 50.0, and after a tick to reload it, the hit at health 8 is followed by a print of 36.
        String output = session(WORLD + """
                health z 14
                tick
                print
                config extragore/general_blood_config.toml particle_scaling.count_medium_percent 50.0
                tick
                health z 8
                tick
                print
                """);
        assertEquals(List.of("24", "36"), values(output, "blood alive"));
    }

    @Test
    void levelUnloadAndShutdownReleaseTheBlood() throws Exception {
        // A zombie is placed and hit again after the unload, so the final 0 shows that shutdown
        // itself drops blood that was made and ticked.
        String output = session(WORLD + """
                health z 10
                tick
                print
                unload
                print
                player 0 64 -3
                entity z minecraft:zombie 0 64 0
                health z 10
                tick
                shutdown
                print
                """);
        // 24 after the first hit, then 0 after unload and 0 after shutdown.
        assertEquals(List.of("24", "0", "0"), values(output, "blood alive"));
    }

    /** booklinggear finds the mod's provider: a group's four previews, the features turned off, a reload. */
    @Test
    void booklinggearAsksTheProviderForTexturesDisabledFeaturesAndReload() throws Exception {
        // Textures are asked for before and after a reload; disabled features are asked for before
        // and after amalgamation.water is set to false.
        String output = session(WORLD + """
                booklinggear textures zombies
                booklinggear disabled
                config extragore/general_blood_config.toml amalgamation.water false
                tick
                booklinggear disabled
                booklinggear reload
                tick 5
                booklinggear textures zombies
                """);
        List<String> textures = values(output, "booklinggear textures zombies");
        // The first answer must list exactly four comma-separated entries, each the 16x16 blood
        // atlas followed by its coordinates.
        assertTrue(textures.get(0).matches("\\[(extragore:textures/atlas/blood.png 16x16 at [0-9.,]+(, )?){4}]"), textures.get(0));
        // The answer after the reload must be identical to the first.
        assertEquals(List.of(textures.get(0), textures.get(0)), textures);
        // The number of disabled features goes from 5 to 7 after the config edit.
        assertEquals(List.of("5", "7"), values(output, "booklinggear disabled features"));
    }

    /**
     * Pistons under the blood push its blocks up: the blood falls onto the pistons and settles again.
     * Then the pistons are removed: the blood on them falls and fades away.
     */
    @Test
    void bloodSettlesAgainWhenAPistonMovesItsBlockAndFadesWhenItsBlockIsRemoved() throws Exception {
        // Builds 25 piston commands, one for each block of the 5x5 area from -2 to 2 at y 62, each
        // pointing up.
        StringBuilder pistons = new StringBuilder();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) pistons.append("piston ").append(x).append(" 62 ").append(z).append(" up\n");
        // The pistons are filled first and WORLD's stone floor at y 63 lies over them; prints come
        // after settling, after the pistons push, and after the pistons are replaced by air.
        String output = session("fill -2 62 -2 2 62 2 minecraft:piston\n" + WORLD + "health z 10\ntick 60\nprint\n"
                + pistons + "tick 20\nprint\nfill -2 62 -2 2 62 2 minecraft:air\ntick 20\nprint\n");
        List<String> alive = values(output, "blood alive"), resting = values(output, "blood resting");
        // Blood is still all alive after the push, so the move itself removes none.
        assertEquals(List.of("24", "24"), alive.subList(0, 2));
        Matcher onPistons = Pattern.compile("minecraft:piston=(\\d+)").matcher(resting.get(1));
        assertTrue(onPistons.find(), resting.get(1));
        // Exactly the blood resting on pistons disappears after they are removed: with 10 on
        // pistons, 14 must remain alive.
        assertEquals(24 - Integer.parseInt(onPistons.group(1)), Integer.parseInt(alive.get(2)));
    }

    /** A zombie on a floor of chests: its blood rests on their lids, as the chest renderer draws them. */
    @Test
    void bloodRestsOnChestLidsAsTheyAreDrawn() throws Exception {
        // A 7x7 floor of chests at y 64 with the zombie standing on them at y 65.
        String output = session("""
                fill -12 63 -12 12 63 12 minecraft:stone
                fill -3 64 -3 3 64 3 minecraft:chest
                player 0 64 -4
                entity z minecraft:zombie 0 65 0
                tick 10
                health z 10
                tick 40
                print
                """);
        Matcher onChests = Pattern.compile("minecraft:chest=(\\d+)").matcher(values(output, "blood resting").get(0));
        // More than 12 of the 24 particles, i.e. more than half, must rest on chests.
        assertTrue(onChests.find() && Integer.parseInt(onChests.group(1)) > 12, output);
        // The chest renderer must have been seen drawing at least once.
        assertTrue(Integer.parseInt(values(output, "block entity draws observed").get(0)) > 0, output);
    }

    /** Each resource reload builds blood's shader programs anew, and the next frame draws blood with them. */
    @Test
    void resourceReloadRebuildsTheBloodProgramsThatDrawTheNextFrame() throws Exception {
        // Two reloads in a row give two "shader programs" lines, which must differ, so each reload
        // builds its programs anew.
        String output = session(WORLD + """
                health z 10
                tick 60
                reload
                reload
                tick
                frame after.png
                """);
        List<String> programs = values(output, "shader programs");
        // The first list must include the blood_surface program.
        assertTrue(programs.get(0).contains("extragore:blood_surface="), programs.get(0));
        assertNotEquals(programs.get(0), programs.get(1));
        assertTrue(green(run.resolve("after.png")) > 20);
    }

    /**
     * A PNG named after the profile's texture group is that group's texture (red times the group's
     * green), and each resource reload builds the atlas again.
     */
    @Test
    void profileTextureNamedAfterTheGroupIsItsBloodTexture() throws Exception {
        // An opaque 16x16 red image saved as zombies.png in the profile's textures folder before
        // the session starts, so the first atlas build already uses it.
        BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) red.setRGB(x, y, 0xFFFF0000);
        Path textures = Files.createDirectories(run.resolve("config/extragore/profiles/default/textures"));
        ImageIO.write(red, "png", textures.resolve("zombies.png").toFile());
        String output = session(WORLD + """
                health z 10
                tick 60
                frame red.png
                print
                reload
                tick 2
                print
                """);
        BufferedImage image = ImageIO.read(run.resolve("red.png").toFile());
        int dark = 0;
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
            int rgb = image.getRGB(x, y);
            // Counts dark red pixels: red above 10 with green and blue exactly 0, as red times the
            // group colour gives about r 34, g 0, b 0.
            if ((rgb >> 16 & 255) > 10 && (rgb >> 8 & 255) == 0 && (rgb & 255) == 0) dark++;
        }
        assertTrue(dark > 20);
        // No pixel may show the plain green colour, so no blood is drawn without the texture.
        assertEquals(0, green(run.resolve("red.png")));
        List<String> uploads = values(output, "blood atlas uploads");
        // One reload between the two prints must add exactly one atlas upload.
        assertEquals(Integer.parseInt(uploads.get(0)) + 1, Integer.parseInt(uploads.get(1)));
    }

    /**
     * With an empty script and "--server" in front, launch always runs this case in a child
     * process.
     */
    @Test
    void serverStartLogsItsLineAndRegistersNoClientSubscriber() throws Exception {
        Path file = run.resolve("session.txt");
        Files.writeString(file, "");
        List<String> args = arguments(run, file);
        args.add(0, "--server");
        String output = launch(args);
        // The output must contain the mod's disable line, and the subscribers line must show an
        // empty list.
        assertTrue(output.contains("This mod is client side only, so it has disabled itself"), output);
        assertEquals(List.of("[]"), values(output, "subscribers"));
    }

    /** The test's own class path, also when a launcher gave it through a class loader. */
    private static String classPath() throws Exception {
        // Starts from java.class.path and adds the URLs of every URLClassLoader up the chain from
        // the test's loader, so the child JVM finds the same classes when a launcher gave them
        // only through a loader; those URLs must be file URLs for Path.of.
        List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader loader = ClientSessionTest.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) for (URL url : urls.getURLs()) entries.add(Path.of(url.toURI()).toString());
        }
        return String.join(File.pathSeparator, entries);
    }
}
