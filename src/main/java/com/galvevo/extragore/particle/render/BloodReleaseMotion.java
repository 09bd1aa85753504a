/*
 * Keeps, per particle id, the anchor sampler of each drop settled on a wall or ceiling, and shifts
 * the drop by the anchor's sampled translation once it is no longer settled. capture adds, updates
 * or forgets an entry, and before walks the entries, finds each drop again if its index went
 * stale, and uses up an entry once its drop is released. All entries are dropped whenever a
 * different simulation or a new reset generation is seen.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.render.buffer.BloodSurfaceBuffer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

/** Tracks settled wall and ceiling drops so released ones can be shifted by their anchor's movement. */
public final class BloodReleaseMotion {
    private final Long2ObjectOpenHashMap<Record> records = new Long2ObjectOpenHashMap<>();
    /**
     * Id-to-index lookup rebuilt on demand in before; -1 marks an id that no longer exists.
     */
    private final Long2IntOpenHashMap positions = new Long2IntOpenHashMap();
    /**
     * Scratch translation that Sample.sample fills before a shift.
     */
    private final double[] delta = new double[3];
    private ParticleBlood simulation;
    private long resetGeneration;

    public BloodReleaseMotion() {
        positions.defaultReturnValue(-1);
    }

    public void clear() {
        records.clear();
        positions.clear();
        simulation = null;
        resetGeneration = 0L;
    }

    private void select(ParticleBlood next) {
        // A different simulation object or reset generation makes stored ids and indices
        // meaningless, so every record is dropped.
        if (simulation != next || next != null && resetGeneration != next.resetGeneration()) {
            clear();
            simulation = next;
            resetGeneration = next == null ? 0L : next.resetGeneration();
        }
    }

    public void capture(ParticleBlood particles, int index, BloodSurfaceBuffer.ReleaseAnchor anchor) {
        captureSample(particles, index, anchor);
    }

    void captureSample(ParticleBlood particles, int index, Sample anchor) {
        select(particles);
        if (particles == null || index < 0 || index >= particles.size()) return;

        long id = particles.particleId(index);
        // Drops without an anchor, or not settled on a wall or ceiling, lose any record so they
        // are never shifted.
        if (anchor == null || !particles.settled(index) ||
                (!particles.wall(index) && !particles.ceiling(index))) {
            records.remove(id);
            return;
        }

        Record record = records.get(id);
        if (record == null) {
            record = new Record(id);
            records.put(id, record);
        }
        // The index is only a hint; before checks it against the id.
        record.index = index;
        record.anchor = anchor;
    }

    public void before(ParticleBlood particles, double cameraX, double cameraY, double cameraZ) {
        select(particles);
        if (particles == null || records.isEmpty()) return;

        boolean indexed = false;
        ObjectIterator<Record> iterator = records.values().iterator();
        while (iterator.hasNext()) {
            Record record = iterator.next();
            int index = record.index;
            // A stale index, out of range or now holding another id, triggers one full id-to-index
            // rebuild per call that all later stale records share.
            if (index < 0 || index >= particles.size() || particles.particleId(index) != record.id) {
                if (!indexed) {
                    positions.clear();
                    for (int i = 0; i < particles.size(); i++) positions.put(particles.particleId(i), i);
                    indexed = true;
                }
                index = positions.get(record.id);
                record.index = index;
            }
            // The particle no longer exists.
            if (index < 0) {
                iterator.remove();
                continue;
            }
            // Still settled: keep waiting, unless it is no longer on a wall or ceiling.
            if (particles.settled(index)) {
                if (!particles.wall(index) && !particles.ceiling(index)) iterator.remove();
                continue;
            }

            // The record is removed before the checks, so a release is shifted at most once; drops
            // with a nonzero fluid value, or whose anchor cannot be sampled, are dropped
            // unshifted.
            iterator.remove();
            if (particles.fluid(index) != 0 ||
                    !record.anchor.sample(cameraX, cameraY, cameraZ, delta)) continue;
            particles.shiftReleasedParticle(index, delta[0], delta[1], delta[2]);
        }
    }

    @FunctionalInterface
    public interface Sample {
        /**
         * On true, translation[0..2] holds the x, y and z shift applied to the released drop.
         */
        boolean sample(double cameraX, double cameraY, double cameraZ, double[] translation);
    }

    private static final class Record {
        final long id;
        int index;
        Sample anchor;

        Record(long id) {
            this.id = id;
        }
    }
}
