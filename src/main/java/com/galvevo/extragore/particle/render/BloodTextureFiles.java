/*
 * Loads custom blood texture images from a directory into ARGB pixel arrays and builds a name
 * lookup over them. load scans the directory under an entry cap and keeps regular PNG and JPG
 * files, ordering PNGs first and then by name. It decodes each file within per-file, total-byte,
 * per-side and total-pixel budgets, reporting every skip through the warning consumer. Each
 * decoded image gets an id equal to its list index, and its trimmed base name maps to that id in a
 * Resolver. The Resolver tries group plus variant, then group, then default plus variant, using an
 * exact match before a case-insensitive one.
 */
package com.galvevo.extragore.particle.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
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

public final class BloodTextureFiles {
    /**
     * resolve maps any variant into 0..3 with floorMod, so -1 becomes 3 and 5 becomes 1.
     */
    public static final int VARIANTS = 4;
    public static final int MAX_DIMENSION = 2048;
    public static final int MAX_FILES = 1_024;
    public static final int MAX_SCAN_ENTRIES = 4_096;
    public static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
    /**
     * These totals apply to one load call, not to a single file.
     */
    public static final long MAX_TOTAL_FILE_BYTES = 64 * 1024 * 1024L;
    public static final long MAX_TOTAL_PIXELS = 16L * 1024 * 1024;

    /**
     * id equals the entry's index in Loaded.entries, and pixels holds width*height row-major ARGB
     * values.
     */
    public record Entry(int id, int width, int height, int[] pixels) {
        public Entry(int id, int width, int height, int[] pixels) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    public record Loaded(List<Entry> entries, Resolver resolver) {
        public Loaded(List<Entry> entries, Resolver resolver) {
            // The entries are copied into an unmodifiable list, and a null entry makes
            // construction throw NullPointerException.
            var copied = Collections.unmodifiableList(new ArrayList<>(entries));
            for (var entry : copied) {
                Objects.requireNonNull(entry);
            }
            this.entries = copied;
            this.resolver = resolver;
        }
    }

    public static final class Resolver {
        private final Map<String, Integer> exact;
        private final Map<String, Integer> insensitive;
        private final Set<String> ambiguous;

        /**
         * Example: raw {"Red":0, "RED":1} keeps both in exact, but the folded key "red" collides,
         * so it is removed and marked ambiguous.
         */
        private Resolver(Map<String, Integer> raw) {
            exact = Collections.unmodifiableMap(new HashMap<>(raw));
            var folded = new HashMap<String, Integer>();
            var duplicates = new HashSet<String>();
            for (var entry : raw.entrySet()) {
                var key = entry.getKey().toLowerCase(Locale.ROOT);
                // Once a folded key is marked ambiguous, this skip stops a third colliding name
                // from being re-inserted after its removal.
                if (duplicates.contains(key)) {
                    continue;
                }
                // Names that collide case-insensitively are only resolvable by exact match.
                if (folded.putIfAbsent(key, entry.getValue()) != null) {
                    folded.remove(key);
                    duplicates.add(key);
                }
            }
            insensitive = Collections.unmodifiableMap(new HashMap<>(folded));
            ambiguous = Collections.unmodifiableSet(new HashSet<>(duplicates));
        }

        /**
         * The result is rebuilt from the exact map, so ambiguity is recomputed over the survivors:
         * if only "Red" passes the filter, "red" matches case-insensitively again.
         */
        public Resolver retaining(IntPredicate admitted) {
            Objects.requireNonNull(admitted, "admitted");
            var retained = new HashMap<String, Integer>();
            for (var entry : exact.entrySet()) {
                if (admitted.test(entry.getValue())) {
                    retained.put(entry.getKey(), entry.getValue());
                }
            }
            return new Resolver(retained);
        }

        /**
         * Example: resolve("blood", 5) uses index 1 and tries "blood_1", then "blood", then
         * "default_1", returning -1 if none match. A null or whitespace-only group goes straight
         * to the default key.
         */
        public int resolve(String groupId, int variant) {
            var index = Math.floorMod(variant, VARIANTS);
            if (groupId != null && !blank(groupId)) {
                var clean = groupId.trim();
                var exactVariant = find(clean + "_" + index);
                if (exactVariant >= 0) {
                    return exactVariant;
                }
                var group = find(clean);
                if (group >= 0) {
                    return group;
                }
            }
            return find("default_" + index);
        }

        /**
         * The exact map is checked first, so colliding names stay reachable by their exact
         * spelling. Otherwise the key is lowercased with Locale.ROOT, and ambiguous folds give -1.
         */
        private int find(String key) {
            var found = exact.get(key);
            if (found != null) {
                return found;
            }
            var folded = key.toLowerCase(Locale.ROOT);
            if (ambiguous.contains(folded)) {
                return -1;
            }
            return insensitive.getOrDefault(folded, -1);
        }
    }

    /**
     * This shared result is returned when the directory is missing or cannot be scanned.
     */
    private static final Loaded EMPTY = new Loaded(List.of(), new Resolver(Map.of()));

    public static Loaded load(Path directory, Consumer<String> warning) {
        Objects.requireNonNull(warning, "warning");
        if (directory == null || !Files.exists(directory)) {
            return EMPTY;
        }
        var candidates = new ArrayList<Path>();
        try (var stream = Files.newDirectoryStream(directory)) {
            var inspected = 0;
            for (var path : stream) {
                // Because the counter is compared before incrementing, the first 4096 entries are
                // inspected and the next one stops the scan.
                if (inspected++ == MAX_SCAN_ENTRIES) {
                    warning.accept("Custom blood texture scan stopped at " + MAX_SCAN_ENTRIES
                            + " directory entries: " + directory);
                    break;
                }
                // The extension test ignores case, and NOFOLLOW_LINKS keeps symbolic links out of
                // the candidates.
                var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                if ((name.endsWith(".png") || name.endsWith(".jpg"))
                        && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    candidates.add(path);
                }
            }
        } catch (IOException | RuntimeException e) {
            warning.accept("Cannot scan custom blood textures; using bundled defaults: "
                    + directory + " (" + e.getMessage() + ")");
            return EMPTY;
        }
        // PNGs sort before JPGs, so "blood.png" wins over "blood.jpg" and the JPG is later skipped
        // as a duplicate. The final case-sensitive comparison makes the order deterministic.
        candidates.sort(Comparator.comparingInt((Path p) -> p.getFileName().toString()
                .toLowerCase(Locale.ROOT).endsWith(".png") ? 0 : 1)
                .thenComparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(p -> p.getFileName().toString()));

        var result = new ArrayList<Entry>();
        // Duplicates are detected by exact spelling only, so "Blood" and "blood" are both loaded
        // and then left ambiguous in the Resolver.
        var seen = new HashMap<String, Integer>();
        var totalInputBytes = 0L;
        var totalPixels = 0L;
        for (var path : candidates) {
            // Only successfully decoded images count toward this cap; skipped files do not.
            if (result.size() == MAX_FILES) {
                warning.accept("Custom blood texture count reached " + MAX_FILES
                        + "; remaining files use fallback textures.");
                break;
            }
            var fileName = path.getFileName().toString();
            // The extension filter guarantees a dot, so lastIndexOf never returns -1. A file named
            // ".png" yields an empty name.
            var name = fileName.substring(0, fileName.lastIndexOf('.')).trim();
            if (name.isEmpty()) {
                skipped(warning, path, "empty texture name");
                continue;
            }
            if (seen.containsKey(name)) {
                skipped(warning, path, "duplicate texture name '" + name + "'");
                continue;
            }
            ImageReader reader = null;
            BufferedImage image = null;
            try {
                var fileSize = Files.size(path);
                if (fileSize > MAX_FILE_BYTES) {
                    skipped(warning, path, "file exceeds " + MAX_FILE_BYTES + " bytes");
                    continue;
                }
                var remainingInput = MAX_TOTAL_FILE_BYTES - totalInputBytes;
                if (fileSize > remainingInput) {
                    skipped(warning, path, "reload input budget exceeds "
                            + MAX_TOTAL_FILE_BYTES + " bytes");
                    continue;
                }
                // Example: with 60 MiB already read, the allowance is min(8 MiB, 4 MiB) = 4 MiB.
                // The result never exceeds MAX_FILE_BYTES, so the int cast is exact.
                var allowedBytes = (int) Math.min((long) MAX_FILE_BYTES, remainingInput);
                byte[] bytes;
                // Read one byte past the allowance to detect files that grew after the size check.
                try (var input = Files.newInputStream(path)) {
                    bytes = readBounded(input, allowedBytes + 1);
                }
                // Bytes read count against the budget even when the file is then skipped or fails
                // to decode.
                totalInputBytes += bytes.length;
                if (bytes.length > allowedBytes) {
                    skipped(warning, path, "file changed beyond its available byte budget while reading");
                    continue;
                }
                // The image is decoded from the in-memory copy, so the file cannot change during
                // decoding.
                try (var input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
                    var readers = ImageIO.getImageReaders(input);
                    if (!readers.hasNext()) {
                        throw new IOException("not a readable PNG/JPEG image");
                    }
                    reader = readers.next();
                    var format = reader.getFormatName();
                    // The reader is chosen by content, not extension: a PNG named .jpg decodes,
                    // while other formats are rejected.
                    if (!format.equalsIgnoreCase("PNG") && !format.equalsIgnoreCase("JPEG")) {
                        throw new IOException("unsupported image format " + format);
                    }
                    reader.setInput(input, true, true);
                    var width = reader.getWidth(0);
                    var height = reader.getHeight(0);
                    // The dimensions come from the header before decoding, so oversized images are
                    // rejected without allocating pixels.
                    if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
                        skipped(warning, path, "image dimensions " + width + "x" + height
                                + " exceed " + MAX_DIMENSION + " per side");
                        continue;
                    }
                    // This uses long arithmetic. At most four 2048x2048 images (4,194,304 pixels
                    // each) fit in the 16,777,216-pixel budget.
                    var pixels = (long) width * height;
                    if (pixels > MAX_TOTAL_PIXELS - totalPixels) {
                        skipped(warning, path, "reload decoded-pixel budget exceeds "
                                + MAX_TOTAL_PIXELS);
                        continue;
                    }
                    // Pixels are charged before decoding, so a decode that later fails still
                    // consumes budget.
                    totalPixels += pixels;
                    image = reader.read(0);
                    if (image == null || image.getWidth() != width || image.getHeight() != height) {
                        throw new IOException("decoded image dimensions differ from its header");
                    }
                    // Taking the size before the add keeps ids contiguous from 0 and equal to list
                    // positions.
                    var id = result.size();
                    var argb = image.getRGB(0, 0, width, height, null, 0, width);
                    result.add(new Entry(id, width, height, argb));
                    seen.put(name, id);
                }
            } catch (IOException | RuntimeException e) {
                // Catching RuntimeException too means a fault in one reader skips only that file.
                skipped(warning, path, "cannot decode image: " + e.getMessage());
            } finally {
                // This finally block also runs on every continue inside the try, so no path leaves
                // the reader undisposed.
                if (reader != null) {
                    reader.dispose();
                }
                if (image != null) {
                    image.flush();
                }
            }
        }
        return new Loaded(result, new Resolver(seen));
    }

    private static void skipped(Consumer<String> warning, Path path, String reason) {
        warning.accept("Skipping custom blood texture " + path.getFileName() + ": " + reason
                + "; using the next fallback.");
    }

    private BloodTextureFiles() {}

    /**
     * An empty string counts as blank. Whitespace is tested per code point, so surrogate pairs are
     * handled as single characters.
     */
    private static boolean blank(String string) {
        for (var index = 0; index < string.length(); ) {
            var codePoint = string.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Returns at most maxBytes bytes, stopping early at end of stream. The caller passes its
     * allowance plus one, so a longer result shows the file grew.
     */
    private static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        var output = new ByteArrayOutputStream(Math.min(maxBytes, 8_192));
        var buffer = new byte[Math.min(maxBytes, 8_192)];
        while (output.size() < maxBytes) {
            var read = input.read(buffer, 0, Math.min(buffer.length, maxBytes - output.size()));
            if (read < 0) {
                break;
            }
            // A zero-length read falls back to a single-byte read, which blocks or returns data,
            // so the loop cannot spin without progress.
            if (read == 0) {
                var one = input.read();
                if (one < 0) {
                    break;
                }
                output.write(one);
            } else {
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }
}
