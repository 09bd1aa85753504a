package com.galvevo.extragore.particle.render.texture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Deterministic, fail-soft decoder for a volatile config directory.
 *
 * <p>Only regular PNG/JPEG files at most 8 MiB are admitted for decode. Names are de-duplicated
 * case-sensitively, ordered regardless of file-system enumeration, and bounded by a pre-sort
 * directory scan cap, a 2048x2048 per-image limit, and 64 MiB/16,777,216-pixel per-reload
 * budgets. Per-file failures are warnings and never discard valid entries.
 */
public final class BloodTextureFiles {
	/** Number of deterministic animation variants per semantic texture group. */
	public static final int VARIANTS = 4;
	/** Largest admitted custom image side length in pixels. */
	public static final int MAX_DIMENSION = 2048;
	/** Maximum number of decoded custom variants retained after the scan cap. */
	public static final int MAX_FILES = 1024;
	/**
	 * Counts every directory entry, image or not, before sorting. Entries past the cap are never
	 * seen, whatever their names.
	 */
	public static final int MAX_SCAN_ENTRIES = 4096;
	/** Largest regular file this class attempts to read. */
	public static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
	/**
	 * 64 MiB of bytes actually read in one load.
	 */
	public static final long MAX_TOTAL_FILE_BYTES = 67_108_864L;
	/**
	 * Equals four 2048x2048 images per load.
	 */
	public static final long MAX_TOTAL_PIXELS = 16_777_216L;

	/** One validated ARGB image retained under its file name without extension. */
	public record Entry(int id, int width, int height, int[] pixels) {}

	public record Loaded(List<Entry> entries, Resolver resolver) {
		public Loaded {
			// The defensive copy keeps the entries fixed after construction.
			entries = List.copyOf(entries);
		}
	}

	/**
	 * Immutable exact, case-insensitive, and unique-cross-case name indexes.
	 *
	 * <p>Names of the form {@code group_<0-3>} select explicit animation frames; a bare group
	 * name serves every variant. {@code retaining} derives another immutable view without
	 * allowing rejected files to dominate case-insensitive aliases.
	 */
	public static final class Resolver {
		private final Map<String, Integer> exact;
		private final Map<String, Integer> insensitive;
		private final Set<String> ambiguous;

		/**
		 * exact keeps every name. A folded name shared by two entries is dropped from insensitive
		 * and recorded in ambiguous. For example, with "Wound" and "wound", both match exactly,
		 * but "WOUND" resolves to -1.
		 */
		private Resolver(Map<String, Integer> names) {
			exact = Map.copyOf(names);
			Map<String, Integer> folded = new HashMap<>();
			Set<String> collisions = new HashSet<>();
			for(Map.Entry<String, Integer> entry : names.entrySet()) {
				String name = entry.getKey().toLowerCase(Locale.ROOT);
				// A third spelling of a collided name stays out too.
				if(collisions.contains(name)) continue;
				if(folded.putIfAbsent(name, entry.getValue()) != null) {
					folded.remove(name);
					collisions.add(name);
				}
			}
			insensitive = Map.copyOf(folded);
			ambiguous = Set.copyOf(collisions);
		}

		/** Returns another immutable view containing only retained entry ids. */
		public Resolver retaining(IntPredicate admitted) {
			Objects.requireNonNull(admitted, "admitted");
			Map<String, Integer> names = new HashMap<>();
			for(Map.Entry<String, Integer> entry : exact.entrySet())
				if(admitted.test(entry.getValue())) names.put(entry.getKey(), entry.getValue());
			// Collisions are recomputed over the retained names only, so a rejected spelling no
			// longer blocks the alias of a kept one.
			return new Resolver(names);
		}

		/** @return an entry id, or -1 when neither the group nor {@code default_<variant>} exists */
		public int resolve(String groupId, int variant) {
			// floorMod keeps the index in 0..3. For example, variant -1 gives 3 and variant 5
			// gives 1.
			int index = Math.floorMod(variant, VARIANTS);
			if(groupId != null && !groupId.isBlank()) {
				String group = groupId.trim();
				// Lookup order is group_<index>, then the bare group, then default_<index>. A null
				// or blank group goes straight to the default.
				int selected = find(group + "_" + index);
				if(selected >= 0) return selected;
				selected = find(group);
				if(selected >= 0) return selected;
			}
			return find("default_" + index);
		}

		private int find(String name) {
			Integer value = exact.get(name);
			if(value != null) return value;
			String folded = name.toLowerCase(Locale.ROOT);
			return ambiguous.contains(folded) ? -1 : insensitive.getOrDefault(folded, -1);
		}
	}

	private static final Loaded EMPTY = new Loaded(List.of(), new Resolver(Map.of()));
	/** PNG files first, then case-insensitive name order with an exact string tie-breaker. */
	private static final Comparator<Path> FILE_ORDER = Comparator
			.comparingInt((Path path) -> path.getFileName().toString().toLowerCase(Locale.ROOT)
					.endsWith(".png") ? 0 : 1)
			.thenComparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER)
			.thenComparing(path -> path.getFileName().toString());

	/**
	 * Scans a directory snapshot and decodes admitted images. A missing directory is true absence.
	 * A directory scan failure returns no custom entries, which selects the bundled defaults;
	 * per-file admission and decode failures skip only that file. Warnings report each failure.
	 * The 1024-file and resource limits bound each load.
	 */
	public static Loaded load(Path directory, Consumer<String> warning) {
		Objects.requireNonNull(warning, "warning");
		// A missing directory returns no entries and no warning.
		if(directory == null || !Files.exists(directory)) return EMPTY;

		List<Path> candidates = new ArrayList<>();
		try(DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
			int scanned = 0;
			for(Path path : stream) {
				if(scanned++ == MAX_SCAN_ENTRIES) {
					warning.accept("Custom blood texture scan stopped at " + MAX_SCAN_ENTRIES
							+ " directory entries: " + directory);
					break;
				}
				String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
				// Only .png and .jpg suffixes are admitted. Symbolic links are not followed, so a
				// link is never a candidate.
				if((name.endsWith(".png") || name.endsWith(".jpg"))
						&& Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) candidates.add(path);
			}
		} catch(IOException | RuntimeException failure) {
			warning.accept("Cannot scan custom blood textures. Bundled defaults will be used: "
					+ directory + " (" + failure.getMessage() + ")");
			return EMPTY;
		}
		// Sorting after the scan makes ids and duplicate winners independent of enumeration order.
		// PNG first means a.png wins over a.jpg.
		candidates.sort(FILE_ORDER);

		List<Entry> entries = new ArrayList<>();
		Map<String, Integer> names = new HashMap<>();
		long inputBytes = 0L, decodedPixels = 0L;
		for(Path path : candidates) {
			// The cap counts retained entries only; skipped files do not use it.
			if(entries.size() == MAX_FILES) {
				warning.accept("Custom blood texture count reached " + MAX_FILES
						+ ". Remaining files use fallback textures.");
				break;
			}
			String filename = path.getFileName().toString();
			// Strips the text after the last dot and then trims, so " a .png" gives "a" and ".png"
			// gives an empty name.
			String name = filename.substring(0, filename.lastIndexOf('.')).trim();
			if(name.isEmpty()) {
				skipped(warning, path, "empty texture name");
				continue;
			}
			// Only exact-case duplicates are skipped. Case variants are all kept and left to
			// Resolver.
			if(names.containsKey(name)) {
				skipped(warning, path, "duplicate texture name '" + name + "'");
				continue;
			}

			ImageReader reader = null;
			BufferedImage image = null;
			try {
				long size = Files.size(path);
				if(size > MAX_FILE_BYTES) {
					skipped(warning, path, "file exceeds " + MAX_FILE_BYTES + " bytes");
					continue;
				}
				// Checks the reported size against the rest of the reload budget before any read.
				long remainingBytes = MAX_TOTAL_FILE_BYTES - inputBytes;
				if(size > remainingBytes) {
					skipped(warning, path, "reload input budget exceeds " + MAX_TOTAL_FILE_BYTES + " bytes");
					continue;
				}
				/// Read one byte past the allowance to detect files that grew after the size check.
				int allowed = (int)Math.min((long)MAX_FILE_BYTES, remainingBytes);
				byte[] bytes;
				try(InputStream input = Files.newInputStream(path)) {
					bytes = input.readNBytes(allowed + 1);
				}
				// Bytes read are charged even when the file is then skipped.
				inputBytes += bytes.length;
				if(bytes.length > allowed) {
					skipped(warning, path, "file changed beyond its available byte budget while reading");
					continue;
				}
				// Decoding reads from the in-memory copy, so later changes to the file cannot
				// reach the decoder.
				try(MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
				if(!readers.hasNext()) throw new IOException("not a readable PNG/JPEG image");
				reader = readers.next();
				String format = reader.getFormatName();
				if(!format.equalsIgnoreCase("PNG") && !format.equalsIgnoreCase("JPEG"))
					throw new IOException("unsupported image format " + format);
				reader.setInput(input, true, true);
				// Header dimensions are checked before read(0), so oversized images are rejected
				// before pixels are decoded.
				int width = reader.getWidth(0), height = reader.getHeight(0);
				if(width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
					skipped(warning, path, "image dimensions " + width + "x" + height
							+ " exceed " + MAX_DIMENSION + " per side");
					continue;
				}
				long pixels = (long)width * height;
				if(pixels > MAX_TOTAL_PIXELS - decodedPixels) {
					skipped(warning, path, "decoded pixel budget for this reload exceeds " + MAX_TOTAL_PIXELS);
					continue;
				}
				// Pixels are charged before decoding, so a failed decode still uses its share of
				// the budget.
				decodedPixels += pixels;
				image = reader.read(0);
				if(image == null || image.getWidth() != width || image.getHeight() != height)
					throw new IOException("decoded image dimensions differ from its header");
					// id equals the list index of the entry.
					int id = entries.size();
					int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
					entries.add(new Entry(id, width, height, argb));
					names.put(name, id);
				}
			} catch(IOException | RuntimeException failure) {
				skipped(warning, path, "cannot decode image: " + failure.getMessage());
			} finally {
				// Runs on every path, including the skips that continue out of the try.
				if(reader != null) reader.dispose();
				if(image != null) image.flush();
			}
		}
		return new Loaded(entries, new Resolver(names));
	}

	private static void skipped(Consumer<String> warning, Path path, String reason) {
		warning.accept("Skipping custom blood texture " + path.getFileName() + ": " + reason
				+ ". The next fallback will be used.");
	}

	private BloodTextureFiles() {}
}
