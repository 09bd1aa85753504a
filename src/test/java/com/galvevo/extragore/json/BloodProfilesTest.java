/*
 * Tests blood profiles on disk under a temporary game folder. BloodEntityConfig is set up with a
 * selection and seeds the bundled profiles; BloodProfileStore creates, copies, renames, removes
 * and activates named profiles; and each load resolves per-entity values from the active profile.
 * The in-memory Selection is shared by the config and any store, so a profile activated through a
 * store takes effect on the next BloodEntityConfig.load(). Profile files are rewritten directly
 * between loads to check how bad fields and unparsable JSON are handled.
 */
package com.galvevo.extragore.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BloodProfilesTest {
    private static final ResourceLocation CREEPER = new ResourceLocation("minecraft", "creeper");
    private static final ResourceLocation SLIME = new ResourceLocation("minecraft", "slime");
    private static final ResourceLocation ZOMBIE = new ResourceLocation("minecraft", "zombie");

    /** Keeps the selection in memory, as the NBT slot would. */
    private static final class Selection implements BloodProfileSelection {
        /**
         * Starts null, so load() returns null until something is saved.
         */
        String name;
        boolean verdantGenerated;

        @Override public String load() { return name; }
        @Override public boolean verdantGenerated() { return verdantGenerated; }
        @Override public void save(String name, boolean verdantGenerated) {
            this.name = name;
            this.verdantGenerated = verdantGenerated;
        }
    }

    /**
     * JUnit gives each test a fresh directory; the first test also points FMLPaths at it as the
     * game folder.
     */
    @TempDir
    Path game;

    @Test
    void activeProfileGivesEachEntityItsBlood() throws IOException {
        // Must come before init so the profiles folder is created under the temporary directory.
        FMLPaths.setGameDir(game);
        Selection selection = new Selection();
        BloodEntityConfig.init(selection);
        AtomicInteger reloads = new AtomicInteger();
        // Registered after init, so only the explicit load below should notify it, which is why
        // the count is checked to be exactly 1.
        BloodEntityConfig.registerReloadListener(reloads::incrementAndGet);

        Path profiles = game.resolve("config/extragore/profiles");
        // Init seeded both bundled profiles and the default textures, and saved default as the
        // selection.
        assertTrue(Files.isRegularFile(profiles.resolve("default/blood_entity_config.json")));
        assertTrue(Files.isRegularFile(profiles.resolve("default/textures/default_3.png")));
        assertTrue(Files.isRegularFile(profiles.resolve("verdant_blood/blood_entity_config.json")));
        assertEquals("default", selection.name);
        assertEquals(0x8A0303, BloodEntityConfig.getValues(CREEPER).rgb());
        assertEquals(profiles.resolve("default/textures").toFile(), BloodEntityConfig.getTexturesDirectory());
        Files.delete(profiles.resolve("default/textures/default_1.png"));
        // Brings a deleted bundled texture back into the active profile's textures folder.
        BloodEntityConfig.restoreDefaultTextures();
        assertTrue(Files.isRegularFile(profiles.resolve("default/textures/default_1.png")));

        // Another store over the same folder and selection, as a management screen would hold.
        BloodProfileStore store = new BloodProfileStore(game.resolve("config/extragore"), selection);
        store.initialize();
        // Activation saves verdant_blood into the shared Selection; the config picks it up only on
        // the next load().
        store.activate("verdant_blood");
        long revision = BloodEntityConfig.reloadRevision();
        BloodEntityConfig.load();
        // Each successful load must change the revision.
        assertTrue(BloodEntityConfig.reloadRevision() != revision);
        assertEquals(1, reloads.get());

        BloodEntityConfig.Values creeper = BloodEntityConfig.getValues(CREEPER);
        assertEquals(0x3E8E2E, creeper.rgb());
        assertEquals("verdant", creeper.groupId());
        assertEquals(10, creeper.count());
        assertEquals(0.1F, creeper.scaleMin());
        assertEquals(0.2F, creeper.scaleMax());
        BloodEntityConfig.Values slime = BloodEntityConfig.getValues(SLIME);
        assertEquals(BloodStyle.SLIMY, slime.style());
        assertEquals(14, slime.count());
        BloodEntityConfig.Values zombie = BloodEntityConfig.getValues(ZOMBIE);
        assertEquals(0x8A0303, zombie.rgb());
        // An entity in no group gets an empty group id and the profile's default colour.
        assertEquals("", zombie.groupId());
        assertEquals(profiles.resolve("verdant_blood/textures").toFile(), BloodEntityConfig.getTexturesDirectory());

        // Fields set out of range or of the wrong kind fall back, reversed pairs are swapped and
        // the first group listing an entity wins.
        Files.writeString(store.configFile(), """
                {"version": 1,
                 "defaults": {"color": "#102030", "count": 9999, "scale_min": 0.5, "scale_max": 0.25, "style": "bouncy"},
                 "groups": {"a": {"entities": ["zombie"], "count": 3}, "b": {"entities": ["minecraft:zombie"], "count": 4}}}
                """, StandardCharsets.UTF_8);
        // Traced: count 9999 is out of range, and creeper, which is in no group, shows 256; scale
        // 0.5/0.25 is reversed and is swapped to 0.25/0.5; the unknown style bouncy becomes LIGHT;
        // zombie is listed by group a under its bare name and by group b with its namespace, and a
        // wins with count 3.
        BloodEntityConfig.load();
        BloodEntityConfig.Values edited = BloodEntityConfig.getValues(ZOMBIE);
        assertEquals(0x102030, edited.rgb());
        assertEquals(3, edited.count());
        assertEquals("a", edited.groupId());
        assertEquals(0.25F, edited.scaleMin());
        assertEquals(0.5F, edited.scaleMax());
        assertEquals(BloodStyle.LIGHT, edited.style());
        assertEquals(256, BloodEntityConfig.getValues(CREEPER).count());

        // A profile that no longer parses keeps the last values in use.
        Files.writeString(store.configFile(), "{\"version\": 1, \"defaults\": {\"count\": 1, \"count\": 2}}",
                StandardCharsets.UTF_8);
        // The duplicate count key makes the file fail to parse, so load keeps the previous values
        // and zombie stays at 3.
        BloodEntityConfig.load();
        assertEquals(3, BloodEntityConfig.getValues(ZOMBIE).count());
    }

    @Test
    void storeManagesProfilesAndRefusesBadNamesAndFiles() throws IOException {
        // FMLPaths is not set here; the store works only from the directory it is given.
        Selection selection = new Selection();
        Path directory = game.resolve("extragore");
        BloodProfileStore store = new BloodProfileStore(directory, selection);
        // Seeds the two bundled profiles and records in the selection that verdant_blood was
        // generated.
        store.initialize();
        assertEquals(List.of("default", "verdant_blood"), store.entries());
        assertTrue(selection.verdantGenerated);

        // The name is trimmed, lowercased and its space turned into an underscore, so " My Blood "
        // becomes my_blood, which is also made active and saved in the selection.
        store.create(" My Blood ");
        assertEquals("my_blood", store.activeName());
        assertEquals("my_blood", selection.name);
        assertTrue(Files.isRegularFile(store.configFile()));
        // duplicate copies the active profile and activates the copy; that is why rename, which
        // follows the copy to its new name, leaves renamed active.
        store.duplicate("copy");
        store.rename("copy", "renamed");
        assertEquals("renamed", store.activeName());
        store.activate("verdant_blood");
        // Removing a profile that is not active leaves verdant_blood active.
        store.remove("renamed");
        assertEquals(List.of("default", "my_blood", "verdant_blood"), store.entries());

        // Refused in turn: a name that climbs out of the folder, a reserved device name, an
        // existing name, a name that normalizes to my_blood, and renaming or removing default.
        assertThrows(IOException.class, () -> store.create("../outside"));
        assertThrows(IOException.class, () -> store.create("con"));
        assertThrows(IOException.class, () -> store.create("default"));
        assertThrows(IOException.class, () -> store.create("My_Blood"));
        assertThrows(IOException.class, () -> store.rename("default", "other"));
        assertThrows(IOException.class, () -> store.remove("default"));
        assertThrows(IOException.class, () -> store.activate("missing"));

        Files.writeString(store.configFile("my_blood"), "{\"version\": 2}", StandardCharsets.UTF_8);
        // Activation reads the file first: version 2 is refused, and so is a key the format does
        // not know.
        assertThrows(IOException.class, () -> store.activate("my_blood"));
        Files.writeString(store.configFile("my_blood"), "{\"version\": 1, \"colour\": \"#00FF00\"}", StandardCharsets.UTF_8);
        assertThrows(IOException.class, () -> store.activate("my_blood"));
        // The failed activations left the earlier active profile in place.
        assertEquals("verdant_blood", store.activeName());

        // Removing the active profile falls back to default, and a removed bundled profile stays
        // removed on the next start.
        store.remove("verdant_blood");
        assertEquals("default", selection.name);
        // A fresh store over the same folder sees verdantGenerated already set in the selection
        // and does not seed verdant_blood again.
        new BloodProfileStore(directory, selection).initialize();
        assertFalse(Files.exists(directory.resolve("profiles/verdant_blood")));
    }
}
