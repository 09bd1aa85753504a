/*
 * Loads a blood profile's JSON into per-entity Values and publishes the result as one Profile held
 * in a volatile field, so getValues and the other readers take no lock. init must run first: it
 * creates the BloodProfileStore, then calls load. load has the store initialize and check the
 * active profile, parses it through values, color, choice and number, then bumps REVISION and runs
 * the listeners outside the lock. A bad field falls back to the group's defaults or BUILT_IN with
 * a warning, so one bad entry never discards the whole profile.
 */
package com.galvevo.extragore.json;

import com.galvevo.extragore.particle.common.MathUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Blood values per entity type, read from the active profile of a {@link BloodProfileStore} under
 * config/extragore. Each load publishes one immutable snapshot; readers never see a half-parsed
 * profile.
 */
public final class BloodEntityConfig {
	/** groupId is the texture group: the name of the profile group, or "" for the defaults. */
	public record Values(int rgb, BloodBrightnessMode brightness, String groupId, int count, float scaleMin,
			float scaleMax, double speedMin, double speedMax, BloodStyle style, BloodAmalgamationPolicy amalgamation,
			float dripChance, float viscosity, int lifeMin, int lifeMax) {
	}

	/** Used for every field a profile leaves out or sets to an unusable value. */
	static final Values BUILT_IN = new Values(0x8A0303, BloodBrightnessMode.NORMAL, "", 10, 0.1F, 0.2F, 1.0D, 1.0D,
			BloodStyle.LIGHT, BloodAmalgamationPolicy.BOTH, 0.4F, 0.35F, 400, 600);

	/**
	 * Caps for counts, scales, speeds and lifetimes; parsed values are clamped into them, and
	 * sanitizeParticleCount and sanitizeScaleRange reuse the count and scale caps.
	 */
	private static final int MAX_PARTICLE_COUNT = 256;
	private static final float MAX_SCALE = 2.0F;
	private static final double MAX_SPEED = 5.0D;
	private static final int MAX_LIFE = 12000;
	/**
	 * The keys a defaults or group body may hold; "entities" is also allowed, in groups only, and
	 * any other key is warned about but doesn't stop the load.
	 */
	private static final Set<String> FIELDS = Set.of("color", "brightness", "count", "scale_min", "scale_max",
			"speed_min", "speed_max", "style", "amalgamation", "drip_chance", "viscosity", "life_min", "life_max");

	/**
	 * textures is null only in the initial profile, before any load succeeds; every id of a group
	 * maps to the same Values instance.
	 */
	private record Profile(Values defaults, Map<ResourceLocation, Values> entities, File textures) {
	}

	/**
	 * A copy-on-write list lets load iterate the listeners outside the lock while other threads
	 * register new ones.
	 */
	private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
	/**
	 * Readers compare revisions to notice a reload; it rises on every load call, even a failed one
	 * or one made before init.
	 */
	private static final AtomicLong REVISION = new AtomicLong();
	/**
	 * Replaced whole and never mutated; volatile makes each new snapshot visible to reader threads
	 * at once.
	 */
	private static volatile Profile profile = new Profile(BUILT_IN, Map.of(), null);
	/**
	 * store and directory are written by init under the class lock; directory is the log target
	 * when the config file isn't known yet.
	 */
	private static BloodProfileStore store;
	private static File directory;
	/**
	 * True once store.initialize has returned without throwing; restoreDefaultTextures does
	 * nothing while it is false.
	 */
	private static boolean initialized;

	private BloodEntityConfig() {
	}

	public static void init(BloodProfileSelection selection) {
		synchronized (BloodEntityConfig.class) {
			// A new store replaces any earlier one, and initialized drops to false so
			// restoreDefaultTextures waits for this store's initialize.
			Path path = FMLPaths.CONFIGDIR.get().resolve("extragore");
			store = new BloodProfileStore(path, selection);
			directory = path.toFile();
			initialized = false;
		}
		// load takes the class lock again itself, so another thread's load may run in between;
		// either way it uses the new store.
		load();
	}

	public static void registerReloadListener(Runnable listener) {
		LISTENERS.add(listener);
	}

	/**
	 * Re-reads the stored selection and the active profile. A profile that fails to load is logged
	 * and the previous values stay in use; the revision changes and the listeners run either way,
	 * since the textures folder may have changed.
	 */
	public static void load() {
		synchronized (BloodEntityConfig.class) {
			// Before init there is no store, and load only bumps the revision and runs the
			// listeners.
			if (store != null) {
				File file = null;
				try {
					store.initialize();
					initialized = true;
					// file is set only after initialize succeeds, so a failure inside initialize
					// is logged against the directory instead.
					file = store.configFile().toFile();
					// Activating the active profile parses its configuration under the store's
					// rules (size, nesting, duplicate keys, root fields) and changes nothing else.
					store.activate(store.activeName());
					JsonObject root;
					try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
						// A root that isn't an object makes getAsJsonObject throw, which the
						// RuntimeException catch turns into a warning.
						root = JsonParser.parseReader(reader).getAsJsonObject();
					}
					// The snapshot is assigned only after a complete parse, so any throw leaves
					// the previous profile in place.
					profile = parse(root, file, store.texturesDirectory().toFile());
				} catch (IOException | RuntimeException exception) {
					BloodEntityLog.warn(file != null ? file : directory,
							"The blood profile could not be loaded. The previous values stay in use. " + exception.getMessage());
				}
			}
			// Incremented while the lock is held, so revisions follow the order in which loads
			// finish.
			REVISION.incrementAndGet();
		}
		// Listeners run after the lock is released, so a slow listener never holds up another
		// load; two loads may run their listeners at the same time.
		for (Runnable listener : LISTENERS) {
			listener.run();
		}
	}

	public static long reloadRevision() {
		return REVISION.get();
	}

	/** The active profile's textures folder, or null while no profile has loaded. */
	public static File getTexturesDirectory() {
		return profile.textures();
	}

	/** Copies back any of default_0.png to default_3.png missing from the default profile. */
	public static void restoreDefaultTextures() throws IOException {
		BloodProfileStore current;
		synchronized (BloodEntityConfig.class) {
			if (!initialized) return;
			// The store is copied under the lock and used after it, so the file copying below
			// doesn't block loads.
			current = store;
		}
		Path textures = current.texturesDirectory(BloodProfileStore.DEFAULT_PROFILE);
		Files.createDirectories(textures);
		for (int index = 0; index < 4; index++) {
			String filename = "default_" + index + ".png";
			Path file = textures.resolve(filename);
			// Existing files are left as they are, so edited textures survive; with NOFOLLOW_LINKS
			// even a broken symlink counts as present.
			if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) continue;
			try (InputStream input = BloodEntityConfig.class
					.getResourceAsStream("/assets/extragore/textures/particle/" + filename)) {
				// A missing bundled resource ends the loop with an IOException, so the later
				// indices are not restored.
				if (input == null) {
					throw new IOException("Could not find bundled blood texture '" + filename + "'.");
				}
				// Without REPLACE_EXISTING the copy throws FileAlreadyExistsException rather than
				// overwrite a file created since the check.
				Files.copy(input, file);
			} catch (FileAlreadyExistsException ignored) {
				// Another thread restored it first.
			}
		}
	}

	/** The values of the group listing the entity type, or the profile's defaults. */
	public static Values getValues(ResourceLocation entityType) {
		// Reading the field once keeps both lookups on the same snapshot, even if a reload swaps
		// it meanwhile.
		Profile current = profile;
		Values values = entityType == null ? null : current.entities().get(entityType);
		return values != null ? values : current.defaults();
	}

	/** A negative count takes the fallback; 0 means no blood. */
	public static int sanitizeParticleCount(int count, int fallback) {
		// The fallback is returned as given, without the cap; for example -1 gives the fallback, 0
		// stays 0 and 300 becomes 256.
		return count < 0 ? fallback : Math.min(MAX_PARTICLE_COUNT, count);
	}

	public static int getDefaultParticleCount() {
		return profile.defaults().count();
	}

	/** Non-finite ends take the built-in scale, both are kept in [0, 2] and a reversed pair is swapped. */
	public static MathUtil.FloatRange sanitizeScaleRange(float min, float max) {
		min = (float) MathUtil.clampFinite(min, BUILT_IN.scaleMin(), 0.0D, MAX_SCALE);
		max = (float) MathUtil.clampFinite(max, BUILT_IN.scaleMax(), 0.0D, MAX_SCALE);
		// A reversed pair such as (1.5, 0.5) comes back as (0.5, 1.5).
		return min <= max ? new MathUtil.FloatRange(min, max) : new MathUtil.FloatRange(max, min);
	}

	private static Profile parse(JsonObject root, File file, File textures) {
		// The defaults build on BUILT_IN with an empty group id, and every group builds on these
		// defaults, so a group only needs the fields that differ.
		Values defaults = values(object(root, "defaults"), BUILT_IN, "", file, "defaults");
		Map<ResourceLocation, Values> entities = new HashMap<>();
		// Each group's key becomes the groupId of its Values, which names its texture group.
		for (Map.Entry<String, JsonElement> group : object(root, "groups").entrySet()) {
			String name = group.getKey();
			if (!group.getValue().isJsonObject()) {
				BloodEntityLog.warn(file, "The group '" + name + "' must be an object and is skipped.");
				continue;
			}
			JsonObject body = group.getValue().getAsJsonObject();
			// Values are built before the entities check, so field warnings appear even for a
			// group that is then skipped.
			Values values = values(body, defaults, name, file, "group '" + name + "'");
			JsonElement list = body.get("entities");
			if (list == null || !list.isJsonArray()) {
				BloodEntityLog.warn(file, "The group '" + name + "' has no \"entities\" list and is skipped.");
				continue;
			}
			for (JsonElement entry : list.getAsJsonArray()) {
				// Ids are trimmed and lower-cased first, so " Minecraft:Zombie " and
				// "minecraft:zombie" name the same type; non-string entries and strings for which
				// m_135820_ gives null are warned about and skipped.
				ResourceLocation id = entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()
						? ResourceLocation.m_135820_(entry.getAsString().trim().toLowerCase(Locale.ROOT)) : null;
				if (id == null) {
					BloodEntityLog.warn(file, "The group '" + name + "' lists an invalid entity id: " + entry);
				} else if (entities.putIfAbsent(id, values) != null) {
					BloodEntityLog.warn(file, "The entity " + id + " is listed in more than one group. The first one is used.");
				}
			}
		}
		return new Profile(defaults, Map.copyOf(entities), textures);
	}

	private static JsonObject object(JsonObject root, String section) {
		// BloodProfileStore has already required both sections, when present, to be objects.
		JsonElement value = root.get(section);
		// A missing section reads as an empty object: no changed fields for defaults, and no
		// groups.
		return value == null ? new JsonObject() : value.getAsJsonObject();
	}

	/** Fields absent from the body keep the base value; unusable ones are logged and keep it too. */
	private static Values values(JsonObject body, Values base, String groupId, File file, String where) {
		for (String key : body.keySet()) {
			// In defaults the group id is empty, so an "entities" key there is reported as
			// unknown.
			if (!FIELDS.contains(key) && !(key.equals("entities") && !groupId.isEmpty())) {
				BloodEntityLog.warn(file, "Unknown field '" + key + "' in " + where + " is ignored.");
			}
		}
		int rgb = color(body, base.rgb(), file, where);
		BloodBrightnessMode brightness = choice(body, "brightness", BloodBrightnessMode.class, base.brightness(), file, where);
		// The integer flag rejects fractions, so a count of 2.5 keeps the base count while 300 is
		// clamped to 256.
		int count = (int) number(body, "count", base.count(), 0, MAX_PARTICLE_COUNT, true, file, where);
		float scaleMin = (float) number(body, "scale_min", base.scaleMin(), 0, MAX_SCALE, false, file, where);
		float scaleMax = (float) number(body, "scale_max", base.scaleMax(), 0, MAX_SCALE, false, file, where);
		double speedMin = number(body, "speed_min", base.speedMin(), 0, MAX_SPEED, false, file, where);
		double speedMax = number(body, "speed_max", base.speedMax(), 0, MAX_SPEED, false, file, where);
		BloodStyle style = choice(body, "style", BloodStyle.class, base.style(), file, where);
		BloodAmalgamationPolicy amalgamation = choice(body, "amalgamation", BloodAmalgamationPolicy.class,
				base.amalgamation(), file, where);
		float dripChance = (float) number(body, "drip_chance", base.dripChance(), 0, 1, false, file, where);
		float viscosity = (float) number(body, "viscosity", base.viscosity(), 0, 1, false, file, where);
		// Lifetimes must be at least 1, while a count may be 0.
		int lifeMin = (int) number(body, "life_min", base.lifeMin(), 1, MAX_LIFE, true, file, where);
		int lifeMax = (int) number(body, "life_max", base.lifeMax(), 1, MAX_LIFE, true, file, where);
		// Reversed pairs are swapped rather than rejected.
		return new Values(rgb, brightness, groupId, count, Math.min(scaleMin, scaleMax), Math.max(scaleMin, scaleMax),
				Math.min(speedMin, speedMax), Math.max(speedMin, speedMax), style, amalgamation, dripChance, viscosity,
				Math.min(lifeMin, lifeMax), Math.max(lifeMin, lifeMax));
	}

	/** "#RRGGBB" or "RRGGBB". */
	private static int color(JsonObject body, int fallback, File file, String where) {
		JsonElement value = body.get("color");
		if (value == null) return fallback;
		// A color that isn't a string becomes "", fails the pattern below and is warned about.
		String text = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString().trim() : "";
		if (text.startsWith("#")) text = text.substring(1);
		// Only one leading # is stripped; "#8a0303" parses to 0x8A0303, while a three-digit "#F00"
		// or an eight-digit value is rejected.
		if (text.matches("[0-9A-Fa-f]{6}")) return Integer.parseInt(text, 16);
		BloodEntityLog.warn(file, "The color in " + where + " must be written as \"#RRGGBB\": " + value);
		return fallback;
	}

	private static <E extends Enum<E>> E choice(JsonObject body, String key, Class<E> type, E fallback, File file,
			String where) {
		JsonElement value = body.get(key);
		if (value == null) return fallback;
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
			// Matching ignores case and surrounding spaces, so " Heavy " selects HEAVY.
			String text = value.getAsString().trim().toUpperCase(Locale.ROOT);
			for (E constant : type.getEnumConstants()) {
				if (constant.name().equals(text)) return constant;
			}
		}
		// Values that aren't strings and unknown names both warn and keep the fallback.
		BloodEntityLog.warn(file, "Unknown " + key + " in " + where + ": " + value);
		return fallback;
	}

	/** Out-of-range numbers are clamped with a warning; non-numbers and fractional counts keep the fallback. */
	private static double number(JsonObject body, String key, double fallback, double min, double max, boolean integer,
			File file, String where) {
		JsonElement value = body.get(key);
		if (value == null) return fallback;
		JsonPrimitive primitive = value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
		// Strings, booleans, arrays, objects and JSON null all become NaN and take the
		// not-a-number path.
		double number = primitive != null && primitive.isNumber() ? primitive.getAsDouble() : Double.NaN;
		// Math.rint detects fractions: 3.0 passes as whole, 3.5 doesn't.
		if (!Double.isFinite(number) || integer && number != Math.rint(number)) {
			BloodEntityLog.warn(file, "The " + key + " in " + where + " must be a " + (integer ? "whole " : "")
					+ "number: " + value);
			return fallback;
		}
		// For example, a viscosity of 1.7 with the range 0 to 1 warns and becomes 1.0, and -0.2
		// becomes 0.
		if (number < min || number > max) {
			BloodEntityLog.warn(file, "The " + key + " in " + where + " must lie between " + text(min, integer) + " and "
					+ text(max, integer) + ". " + text(number, integer) + " is clamped.");
		}
		return Math.max(min, Math.min(max, number));
	}

	/**
	 * Whole-number fields print without a decimal point, so the warning shows 300 rather than
	 * 300.0.
	 */
	private static String text(double number, boolean integer) {
		return integer ? Long.toString((long) number) : Double.toString(number);
	}
}
