/*
 * Adds extra particles to the particle total in a debug HUD line shaped "P: <digits>. T:...",
 * rewriting only the first line that parses and leaving the list unchanged otherwise.
 */
package com.galvevo.extragore.particle;

import java.util.List;

final class BloodDebugOverlay {
    private BloodDebugOverlay() {
    }

    static void addParticleCount(List<String> left, int count) {
        if (count <= 0) return;
        for (int i = 0; i < left.size(); i++) {
            String line = left.get(i);
            if (line == null || !line.startsWith("P: ")) continue;

            int prefix = "P: ".length();
            int end = prefix;
            while (end < line.length() &&
                    line.charAt(end) >= '0' &&
                    line.charAt(end) <= '9') {
                end++;
            }
            // At least one digit and the exact ". T:" suffix are required; e.g. "P: 120. T: 5"
            // with count 30 becomes "P: 150. T: 5".
            if (end == prefix || !line.startsWith(". T:", end)) continue;

            try {
                long vanilla = Long.parseLong(line.substring(prefix, end));
                // Skips the line rather than overflow past Long.MAX_VALUE.
                if (vanilla > Long.MAX_VALUE - count) continue;
                left.set(i, "P: " + (vanilla + count) + line.substring(end));
                return;
            } catch (NumberFormatException ignored) {
                // The label layout is external text; never let debug HUD parsing affect the frame.
            }
        }
    }
}
