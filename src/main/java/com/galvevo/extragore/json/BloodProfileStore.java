/*
 * Manages named blood profile folders under a "profiles" subfolder and tracks the active one
 * through a BloodProfileSelection. Each profile holds blood_entity_config.json and a textures
 * folder. initialize must run first: it creates the folders, the "default" profile and, unless
 * already generated, the bundled "verdant_blood" profile, then sets activeName, which
 * ensureInitialized requires. Create, duplicate and bundled setup build a ".creating-" temporary
 * folder, move it into place and delete it on failure. Rename and remove move folders and move
 * them back if saving the selection fails. All public methods are synchronized on the store
 * instance.
 */
package com.galvevo.extragore.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class BloodProfileStore {
	public static final String DEFAULT_PROFILE = "default";
	public static final String VERDANT_PROFILE = "verdant_blood";

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static final String CONFIG_FILE = "blood_entity_config.json";
	/**
	 * Upper size limit for a configuration file, 16 MiB. readObject checks it before parsing
	 * begins.
	 */
	private static final long MAXIMUM_CONFIG_BYTES = 16 * 1024 * 1024;

	/**
	 * Compared with the upper-cased name in validName. "con" and "lpt3" are rejected, while
	 * "com10" passes because only exact matches count.
	 */
	private static final Set<String> RESERVED_NAMES = Set.of(
			"CON", "PRN", "AUX", "NUL",
			"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
			"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

	/**
	 * Made absolute and normalized in the constructor, so profileDirectory and
	 * deleteProfileDirectory can compare parents with profilesDirectory using equals.
	 */
	private final Path directory;
	private final Path profilesDirectory;
	private final BloodProfileSelection selection;

	/**
	 * Stays null until initialize finishes, and ensureInitialized throws IllegalStateException
	 * while it is null. Later changes happen only after a selection.save call has succeeded.
	 */
	private String activeName;

	public BloodProfileStore(Path directory, BloodProfileSelection selection) {
		this.directory = directory.toAbsolutePath().normalize();
		this.profilesDirectory = this.directory.resolve("profiles");
		this.selection = Objects.requireNonNull(selection, "selection");
	}

	public synchronized void initialize() throws IOException {
		ensureDirectory(directory);
		ensureDirectory(profilesDirectory);

		String selected = selection.load();
		boolean verdantGenerated = selection.verdantGenerated();
		// Checks the saved name before any profile is created, so a malformed stored selection
		// makes initialize throw and leaves activeName null.
		if (selected != null && !validName(selected)) {
			throw new IOException("The selected blood profile name is invalid.");
		}
		// Skips the early check for "default" and for the bundled profile while it has not been
		// generated yet, because both may not exist until the steps below. validateProfile below
		// checks the selection again once they do.
		if (selected != null && !selected.equals(DEFAULT_PROFILE)
				&& (verdantGenerated || !selected.equals(VERDANT_PROFILE))) {
			validateProfile(selected, false);
		}

		// Runs on every initialize. An existing default folder is validated rather than rewritten,
		// although a missing config file in it is recreated.
		createDefaultProfile();
		// While verdantGenerated returns true, the bundled profile is not built again, so a
		// removed verdant_blood folder stays removed.
		if (!verdantGenerated) {
			createBundledProfile(VERDANT_PROFILE);
		}
		if (selected == null) {
			selected = DEFAULT_PROFILE;
			// Saving with true happens only after the bundled profile step has succeeded or been
			// skipped.
			selection.save(selected, true);
		} else {
			// Runs the directory check without parsing. If a custom selection's folder is gone,
			// initialize throws.
			validateProfile(selected, false);
			if (!verdantGenerated) {
				selection.save(selected, true);
			}
		}
		activeName = selected;
	}

	public synchronized List<String> entries() throws IOException {
		ensureInitialized();
		requireDirectory(profilesDirectory);

		List<String> names = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(profilesDirectory)) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				// Names starting with '.' fail validName, so ".creating-" and ".removing-"
				// temporary folders are never listed. Files and symbolic links are skipped as
				// well.
				if (validName(name)
						&& Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)
						&& !Files.isSymbolicLink(file)) {
					// A listed folder whose real path differs still throws here, which ends the
					// whole listing.
					requireSafePath(file);
					names.add(name);
				}
			}
		}

		// Example: ["zeta", "default", "alpha"] sorts to ["default", "alpha", "zeta"]. The case
		// comparators only order the remaining names.
		names.sort(Comparator.comparingInt(BloodProfileStore::profileOrder)
				.thenComparing(String.CASE_INSENSITIVE_ORDER)
				.thenComparing(Comparator.naturalOrder()));
		return List.copyOf(names);
	}

	public synchronized String activeName() {
		ensureInitialized();
		return activeName;
	}

	public synchronized Path configFile() throws IOException {
		return configFile(activeName());
	}

	public synchronized Path texturesDirectory() throws IOException {
		return texturesDirectory(activeName());
	}

	/**
	 * Does not call ensureInitialized and does not check that the file exists. It only normalizes
	 * the name and checks that the path is safe.
	 */
	public synchronized Path configFile(String name) throws IOException {
		Path file = profileDirectory(normalizedName(name)).resolve(CONFIG_FILE);
		requireSafePath(file);
		return file;
	}

	public synchronized Path texturesDirectory(String name) throws IOException {
		Path textures = profileDirectory(normalizedName(name)).resolve("textures");
		requireSafePath(textures);
		return textures;
	}

	public synchronized void activate(String name) throws IOException {
		ensureInitialized();
		name = normalizedName(name);
		// Fully parses the configuration even when the profile is already active. Only an actual
		// change reaches selection.save.
		validateProfile(name);
		if (activeName.equals(name)) return;

		selection.save(name);
		activeName = name;
	}

	public synchronized void create(String name) throws IOException {
		ensureInitialized();
		// Example: " My Blood " is trimmed and lowercased to "my blood", then becomes "my_blood".
		name = newProfileName(name);
		// Rejects "default" and any existing entry whose name matches ignoring case, before
		// anything is written.
		Path target = newCustomProfileDirectory(name);
		// The temporary folder sits inside profilesDirectory, which lets deleteProfileDirectory's
		// parent check accept it and keeps the move inside one folder.
		Path temporary = Files.createTempDirectory(profilesDirectory, ".creating-");
		boolean installed = false;

		try {
			writeDefaultProfile(temporary);
			Files.move(temporary, target);
			installed = true;

			selection.save(name);
			activeName = name;
		} catch (IOException | RuntimeException exception) {
			// The installed flag picks what to clean up. Before the move the temporary folder is
			// deleted; after it, the new profile is deleted, so a failed selection save leaves no
			// new profile behind.
			removeCreatedDirectory(installed ? target : temporary, exception);
			throw exception;
		}
	}

	public synchronized void duplicate(String name) throws IOException {
		duplicate(activeName(), name);
	}

	public synchronized void duplicate(String sourceName, String name) throws IOException {
		ensureInitialized();
		sourceName = normalizedName(sourceName);
		name = newProfileName(name);

		Path source = profileDirectory(sourceName);
		// The source is checked before the temporary folder exists: its config is parsed and its
		// files are walked. A broken source therefore fails with nothing to clean up.
		requireProfileDirectory(source);
		validateConfiguration(source.resolve(CONFIG_FILE));
		validateProfileFiles(source);
		Path target = newCustomProfileDirectory(name);
		Path temporary = Files.createTempDirectory(profilesDirectory, ".creating-");
		boolean installed = false;

		try {
			copyDirectory(source, temporary);
			// Ensures the copy has a textures folder even if the source lacked one.
			ensureDirectory(temporary.resolve("textures"));
			Files.move(temporary, target);
			installed = true;

			selection.save(name);
			activeName = name;
		} catch (IOException | RuntimeException exception) {
			removeCreatedDirectory(installed ? target : temporary, exception);
			throw exception;
		}
	}

	public synchronized void rename(String name) throws IOException {
		rename(activeName(), name);
	}

	public synchronized void rename(String sourceName, String name) throws IOException {
		ensureInitialized();
		sourceName = normalizedName(sourceName);
		name = newProfileName(name);
		// The default profile is refused before any validation or move.
		if (sourceName.equals(DEFAULT_PROFILE)) {
			throw new IOException("The default profile cannot be renamed.");
		}
		validateProfile(sourceName, false);
		// The comparison runs after newProfileName. Renaming "my blood" to "my blood" yields
		// "my_blood", so it is not a no-op and the folder moves.
		if (sourceName.equals(name)) return;

		Path previous = profileDirectory(sourceName);
		Path target = newCustomProfileDirectory(name);
		Files.move(previous, target);
		// Renaming an inactive profile ends after the move; the selection is left untouched.
		if (!activeName.equals(sourceName)) return;

		try {
			selection.save(name);
			activeName = name;
		} catch (IOException | RuntimeException exception) {
			try {
				// Moves the folder back if saving fails. A failed move-back is attached to the
				// original exception as suppressed.
				Files.move(target, previous);
			} catch (IOException rollback) {
				exception.addSuppressed(rollback);
			}
			throw exception;
		}
	}

	public synchronized void remove(String name) throws IOException {
		ensureInitialized();
		name = normalizedName(name);
		if (name.equals(DEFAULT_PROFILE)) {
			throw new IOException("The default profile cannot be removed.");
		}

		Path source = profileDirectory(name);
		requireProfileDirectory(source);
		validateProfileFiles(source);
		boolean removingActive = activeName.equals(name);
		if (removingActive) {
			// When the active profile is being removed, the default profile is fully validated
			// first, so the fallback is known to be usable before anything moves.
			validateProfile(DEFAULT_PROFILE);
		}

		// Creating and then deleting the temporary folder reserves a unique ".removing-" name.
		// Files.move needs a target that does not yet exist.
		Path temporary = Files.createTempDirectory(profilesDirectory, ".removing-");
		Files.delete(temporary);
		Files.move(source, temporary);

		// Once the folder has moved, entries no longer lists it. The selection switches to default
		// only when the active profile was removed.
		if (removingActive) {
			try {
				selection.save(DEFAULT_PROFILE);
				activeName = DEFAULT_PROFILE;
			} catch (IOException | RuntimeException exception) {
				try {
					Files.move(temporary, source);
				} catch (IOException rollback) {
					exception.addSuppressed(rollback);
				}
				throw exception;
			}
		}

		try {
			// A deletion failure only logs a warning. By this point the profile is gone from the
			// list and the selection is updated, so the leftovers sit in a dot-named folder.
			deleteProfileDirectory(temporary);
		} catch (IOException | RuntimeException exception) {
			BloodEntityLog.warn(temporary.toFile(),
					"The blood profile was removed, but some files remain in its temporary folder. " + exception);
		}
	}

	/**
	 * Expects an empty new folder. CREATE_NEW and createDirectory both fail if the config or the
	 * textures folder already exists.
	 */
	private static void writeDefaultProfile(Path profile) throws IOException {
		writeDefaultConfiguration(profile.resolve(CONFIG_FILE));
		Path textures = profile.resolve("textures");
		Files.createDirectory(textures);
		writeDefaultTextures(textures);
	}

	private void createBundledProfile(String name) throws IOException {
		Path target = profileDirectory(name);
		// An existing bundled folder is only checked, without parsing, so user edits stay in
		// place.
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
			validateProfile(name, false);
			return;
		}

		// Called only for its case-insensitive clash check; the returned path is not used.
		newProfileDirectory(name);
		String resources = "/assets/extragore/profiles/" + name + "/";
		List<String> files;
		try (InputStream manifest = BloodProfileStore.class.getResourceAsStream(resources + "files.txt")) {
			if (manifest == null) {
				throw new IOException("Could not find the bundled blood profile '" + name + "'.");
			}
			// The manifest is read as UTF-8 lines, each naming one file to copy. A blank line
			// fails the pattern check and aborts the setup.
			files = new String(manifest.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
		}

		Set<String> entries = new HashSet<>();
		Path temporary = Files.createTempDirectory(profilesDirectory, ".creating-");
		try {
			Files.createDirectory(temporary.resolve("textures"));
			for (String file : files) {
				// Example: "textures/drop_1.png" passes, while "textures/Drop.png" and "../x.png"
				// fail. A repeated line also fails because entries.add returns false.
				if (!(file.equals(CONFIG_FILE) || file.matches("textures/[a-z0-9_]+\\.png")) || !entries.add(file)) {
					throw new IOException("The bundled blood profile contains an invalid file entry: " + file);
				}
				try (InputStream input = BloodProfileStore.class.getResourceAsStream(resources + file)) {
					if (input == null) {
						throw new IOException("Could not find bundled blood profile file '" + file + "'.");
					}
					Files.copy(input, temporary.resolve(file));
				}
			}

			// This also fails if the manifest left out the config file, because readObject
			// requires a regular file.
			validateConfiguration(temporary.resolve(CONFIG_FILE));
			Files.move(temporary, target);
		} catch (IOException | RuntimeException exception) {
			removeCreatedDirectory(temporary, exception);
			throw exception;
		}
	}

	private static void writeDefaultConfiguration(Path file) throws IOException {
		Files.writeString(file, GSON.toJson(BloodEntityDefaultJson.createRoot()) + System.lineSeparator(),
				StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
	}

	private void createDefaultProfile() throws IOException {
		Path target = profileDirectory(DEFAULT_PROFILE);
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
			validateProfile(DEFAULT_PROFILE, false);
			Path config = target.resolve(CONFIG_FILE);
			// A default folder missing only its config gets a new one. validateProfile creates an
			// empty textures folder if needed, but textures are not copied here.
			if (!Files.exists(config, LinkOption.NOFOLLOW_LINKS)) {
				writeDefaultConfiguration(config);
			}
			return;
		}

		newProfileDirectory(DEFAULT_PROFILE);
		Path temporary = Files.createTempDirectory(profilesDirectory, ".creating-");
		try {
			writeDefaultProfile(temporary);
			Files.move(temporary, target);
		} catch (IOException | RuntimeException exception) {
			removeCreatedDirectory(temporary, exception);
			throw exception;
		}
	}

	private Path newCustomProfileDirectory(String name) throws IOException {
		if (name.equals(DEFAULT_PROFILE)) {
			throw new IOException("The name 'default' is reserved for the default profile.");
		}
		return newProfileDirectory(name);
	}

	/**
	 * Scans every entry, including temporary folders and plain files, ignoring case. For example,
	 * "Verdant_Blood" clashes with "verdant_blood". Nothing is created.
	 */
	private Path newProfileDirectory(String name) throws IOException {
		Path path = profileDirectory(name);
		requireDirectory(profilesDirectory);
		try (DirectoryStream<Path> files = Files.newDirectoryStream(profilesDirectory)) {
			for (Path existing : files) {
				if (existing.getFileName().toString().equalsIgnoreCase(name)) {
					throw new IOException("A profile named '" + name + "' already exists.");
				}
			}
		}
		return path;
	}

	private Path profileDirectory(String name) throws IOException {
		if (!validName(name)) {
			throw new IOException("Profile names must contain 1 to 48 letters, numbers, spaces, underscores or hyphens. "
					+ "Start with a letter or number and end without a space. Reserved device names are not allowed.");
		}
		Path profile = profilesDirectory.resolve(name).normalize();
		// validName already excludes '/' and '.', so this parent check is a second guard that the
		// result is a direct child.
		if (!profile.getParent().equals(profilesDirectory)) {
			throw new IOException("The profile directory must stay inside the profiles folder.");
		}
		requireSafePath(profile);
		return profile;
	}

	private void validateProfile(String name) throws IOException {
		validateProfile(name, true);
	}

	/**
	 * With parseConfiguration false, a missing config is accepted, which startup needs because the
	 * default config is written later. With it true, the config must exist and parse.
	 */
	private void validateProfile(String name, boolean parseConfiguration) throws IOException {
		Path profile = profileDirectory(name);
		requireProfileDirectory(profile);
		Path file = profile.resolve(CONFIG_FILE);
		if (parseConfiguration) {
			validateConfiguration(file);
		} else if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			requireConfigurationFile(file);
		}
		// Validation can change the disk: a missing textures folder is created here.
		ensureDirectory(profile.resolve("textures"));
		validateProfileFiles(profile);
	}

	private static void validateProfileFiles(Path profile) throws IOException {
		// Without FOLLOW_LINKS, a symbolic link is visited as a file whose attributes are not
		// regular, so any link inside a profile fails here.
		Files.walkFileTree(profile, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes) throws IOException {
				requireSafePath(path);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
				requireSafePath(path);
				if (!attributes.isRegularFile()) {
					throw new IOException("Profile files must be regular files: " + path);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Checks only the top level. An empty object {} passes, and the contents of defaults and
	 * groups are not examined here.
	 */
	private static void validateConfiguration(Path file) throws IOException {
		JsonObject root = readObject(file, MAXIMUM_CONFIG_BYTES);
		for (String key : root.keySet()) {
			if (!Set.of("version", "defaults", "groups").contains(key)) {
				throw new IOException("Unknown blood configuration field '" + key + "'.");
			}
		}
		// The version field is optional; when it is present, it must equal 1.
		if (root.has("version") && !matchesVersion(root.get("version"), 1)) {
			throw new IOException("Unsupported blood configuration version.");
		}
		for (String section : List.of("defaults", "groups")) {
			if (root.has(section) && !root.get(section).isJsonObject()) {
				throw new IOException("The blood configuration '" + section + "' section must be an object.");
			}
		}
	}

	private static JsonObject readObject(Path file, long maximumBytes) throws IOException {
		requireConfigurationFile(file);
		// The size is checked before opening, so an oversized file is never parsed.
		if (Files.size(file) > maximumBytes) {
			throw new IOException("The configuration file is too large: " + file);
		}
		try (JsonReader reader = new JsonReader(Files.newBufferedReader(file, StandardCharsets.UTF_8))) {
			reader.setLenient(false);
			JsonElement value = readJson(reader, 0);
			// After the root value, the next token must be the end of the document. A root array
			// such as [] is rejected.
			if (reader.peek() != JsonToken.END_DOCUMENT || !value.isJsonObject()) {
				throw new IOException("The configuration root must be a JSON object: " + file);
			}
			return value.getAsJsonObject();
		} catch (NumberFormatException | IllegalStateException exception) {
			throw new IOException("Could not read the configuration file: " + file, exception);
		}
	}

	private static JsonElement readJson(JsonReader reader, int depth) throws IOException {
		// The root is at depth 0, so a value at depth 129 throws and at most 129 levels of nesting
		// are accepted.
		if (depth > 128) {
			throw new IOException("The configuration contains too many nested objects or arrays.");
		}

		return switch (reader.peek()) {
			case BEGIN_OBJECT -> {
				JsonObject object = new JsonObject();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					// Rejects repeated names. Without this, JsonObject.add would replace the
					// earlier value and the duplicate would go unnoticed.
					if (object.has(name)) {
						throw new IOException("Duplicate configuration field '" + name + "' at " + reader.getPath());
					}
					object.add(name, readJson(reader, depth + 1));
				}
				reader.endObject();
				yield object;
			}
			case BEGIN_ARRAY -> {
				JsonArray array = new JsonArray();
				reader.beginArray();
				while (reader.hasNext()) {
					array.add(readJson(reader, depth + 1));
				}
				reader.endArray();
				yield array;
			}
			case STRING -> new JsonPrimitive(reader.nextString());
			// Number text is kept as a BigDecimal, so values are not rounded during parsing.
			case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
			case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
			case NULL -> {
				reader.nextNull();
				yield JsonNull.INSTANCE;
			}
			default -> throw new IOException("Unexpected configuration value at " + reader.getPath());
		};
	}

	/**
	 * Examples: 1, 1.0 and 1e0 match through the double comparison. The string " 1 " matches after
	 * trim. The string "1.0" fails parseInt and returns false, as do booleans and null.
	 */
	private static boolean matchesVersion(JsonElement value, int expected) {
		if (value == null || !value.isJsonPrimitive()) return false;
		JsonPrimitive primitive = value.getAsJsonPrimitive();
		if (primitive.isNumber()) {
			return primitive.getAsDouble() == expected;
		}
		if (!primitive.isString()) return false;
		try {
			return Integer.parseInt(primitive.getAsString().trim()) == expected;
		} catch (NumberFormatException exception) {
			return false;
		}
	}

	private static void writeDefaultTextures(Path textures) throws IOException {
		// Copies default_0.png through default_3.png. A missing resource throws, and the caller
		// then removes its temporary folder.
		for (int index = 0; index < 4; index++) {
			String filename = "default_" + index + ".png";
			try (InputStream input = BloodProfileStore.class
					.getResourceAsStream("/assets/extragore/textures/particle/" + filename)) {
				if (input == null) {
					throw new IOException("Could not find bundled blood texture '" + filename + "'.");
				}
				Files.copy(input, textures.resolve(filename));
			}
		}
	}

	private static void copyDirectory(Path source, Path target) throws IOException {
		requireDirectory(source);
		requireDirectory(target);
		Files.walkFileTree(source, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes) throws IOException {
				requireSafePath(path);
				Path destination = target.resolve(source.relativize(path));
				// The walk's root maps to target itself through an empty relative path. Target
				// already exists, so only subfolders are created.
				if (!destination.equals(target)) {
					Files.createDirectory(destination);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
				requireSafePath(path);
				if (!attributes.isRegularFile()) {
					throw new IOException("Profile files must be regular files: " + path);
				}
				// Copies without REPLACE_EXISTING, so an existing destination file makes the copy
				// fail.
				Files.copy(path, target.resolve(source.relativize(path)));
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * A cleanup failure is added to the original exception as suppressed, so callers can still
	 * rethrow the original.
	 */
	private void removeCreatedDirectory(Path path, Throwable failure) {
		try {
			deleteProfileDirectory(path);
		} catch (IOException | RuntimeException exception) {
			failure.addSuppressed(exception);
		}
	}

	private void deleteProfileDirectory(Path path) throws IOException {
		// Only direct children of profilesDirectory can be deleted. A path that does not exist
		// returns quietly.
		if (!path.getParent().equals(profilesDirectory)) {
			throw new IOException("The temporary profile directory must stay inside the profiles folder.");
		}
		requireSafePath(path);
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;

		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
				requireSafePath(directory);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				requireSafePath(file);
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
				// Files are deleted before their folder, on the way back up. A listing error
				// passed into postVisitDirectory is rethrown rather than ignored.
				if (exception != null) throw exception;
				requireSafePath(directory);
				Files.delete(directory);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Checks the path before creating folders and again afterwards, so the result must be a real
	 * directory with no link in its path.
	 */
	private static void ensureDirectory(Path path) throws IOException {
		requireSafePath(path);
		Files.createDirectories(path);
		requireDirectory(path);
	}

	private static void requireProfileDirectory(Path profile) throws IOException {
		requireDirectory(profile);
		// Compares the real folder name with the requested one. On a case-insensitive file system,
		// a folder "Blood" requested as "blood" has the real name "Blood" and is rejected.
		if (!profile.toRealPath().getFileName().toString().equals(profile.getFileName().toString())) {
			throw new IOException("Profile folder names must use lowercase: " + profile.getFileName());
		}
	}

	private static void requireDirectory(Path path) throws IOException {
		requireSafePath(path);
		if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("The profile folder is missing or is not a directory: " + path);
		}
	}

	private static void requireSafePath(Path path) throws IOException {
		// Climbs to the nearest existing ancestor. For profiles/new/textures, where "new" does not
		// exist yet, it is the profiles folder that gets checked. If nothing exists, the check
		// passes.
		Path current = path.toAbsolutePath().normalize();
		while (current != null && !Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
			current = current.getParent();
		}
		if (current == null) return;

		if (Files.isSymbolicLink(current)) {
			throw new IOException("Blood profile paths must not use symbolic links: " + current);
		}
		// toRealPath resolves links in every existing part of the path, so a link anywhere above,
		// or a difference in letter case, makes the two paths differ.
		if (!current.toRealPath().equals(current)) {
			throw new IOException("Blood profile paths must not use redirected folders: " + current);
		}
	}

	private static void requireConfigurationFile(Path file) throws IOException {
		requireSafePath(file);
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("The configuration file is missing or is not a regular file: " + file);
		}
	}

	private static boolean validName(String name) {
		// The pattern allows 1 to 48 lowercase characters that start with a letter or digit. For
		// example, "my blood" passes, while "My blood", "-x" and "x " fail.
		return name != null
				&& name.matches("[a-z0-9][a-z0-9 _-]{0,47}")
				&& !name.endsWith(" ")
				&& !RESERVED_NAMES.contains(name.toUpperCase(Locale.ROOT));
	}

	private static String normalizedName(String name) throws IOException {
		// A null name stays null and fails validName, so null input ends in IOException rather
		// than NullPointerException.
		String normalized = name == null ? null : name.trim().toLowerCase(Locale.ROOT);
		if (!validName(normalized)) {
			throw new IOException("Profile names must contain 1 to 48 letters, numbers, spaces, underscores or hyphens. "
					+ "Start with a letter or number. Reserved device names are not allowed.");
		}
		return normalized;
	}

	private static String newProfileName(String name) throws IOException {
		// Replaces spaces only in new names. Existing names containing spaces stay reachable
		// through normalizedName.
		return normalizedName(name).replace(' ', '_');
	}

	private static int profileOrder(String name) {
		return name.equals(DEFAULT_PROFILE) ? 0 : 1;
	}

	private void ensureInitialized() {
		if (activeName == null) {
			throw new IllegalStateException("Blood profiles have not been initialized.");
		}
	}
}
