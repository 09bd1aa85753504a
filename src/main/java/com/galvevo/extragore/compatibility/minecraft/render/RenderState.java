/*
 * Snapshots and restores by reflection each non-final primitive field reachable from a root class.
 * It covers the root's static fields, then the instance fields of objects whose runtime class name
 * starts with the prefix, whether those objects are found in fields or in object arrays. The
 * constructor builds parallel arrays of field, owner and type code; save packs each value into a
 * long and restore writes the values back. save and restore must strictly alternate.
 */
package com.galvevo.extragore.compatibility.minecraft.render;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;

final class RenderState {
    /**
     * This caps the number of fields collected, and MAX_OBJECTS caps the number of distinct
     * objects visited.
     */
    private static final int MAX_FIELDS = 2048;
    private static final int MAX_OBJECTS = 256;

    private final Field[] fields;
    /**
     * Owners are null for static fields of the root.
     */
    private final Object[] owners;
    private final byte[] types;
    /**
     * Floats and doubles are stored as raw bits, so NaN payloads and -0.0 survive the round trip.
     */
    private final long[] values;
    private boolean saved;

    RenderState(Class<?> root, String prefix) {
        ArrayList<Field> selectedFields = new ArrayList<Field>();
        ArrayList<Object> selectedOwners = new ArrayList<Object>();
        collect(root, null, prefix, selectedFields, selectedOwners,
                new IdentityHashMap<Object, Boolean>(), 0);
        fields = selectedFields.toArray(new Field[selectedFields.size()]);
        owners = selectedOwners.toArray();
        types = new byte[fields.length];
        values = new long[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Class<?> type = fields[i].getType();
            // Only primitive fields reach this point, so anything unmatched here is double and
            // gets code 7.
            types[i] = (byte) (type == boolean.class ? 0 : type == byte.class ? 1 : type == short.class ? 2
                    : type == char.class ? 3 : type == int.class ? 4 : type == long.class ? 5
                    : type == float.class ? 6 : 7);
        }
    }

    private static void collect(Class<?> type, Object owner, String prefix,
            ArrayList<Field> fields, ArrayList<Object> owners,
            IdentityHashMap<Object, Boolean> visited, int depth) {
        // put returns the previous mapping, so an object reached through several fields or arrays
        // contributes its fields only once.
        if (owner != null && visited.put(owner, Boolean.TRUE) != null)
            return;
        // The check runs after the put, so the 257th distinct object throws, as does any object
        // more than 8 levels below the root.
        if (depth > 8 || visited.size() > MAX_OBJECTS)
            throw new IllegalStateException("Render state layout exceeds object budget");
        try {
            // getDeclaredFields excludes superclass fields, so inherited state is not captured.
            for (Field field : type.getDeclaredFields()) {
                // At the root (owner null) only static fields count; inside objects only instance
                // fields count.
                if (Modifier.isStatic(field.getModifiers()) != (owner == null))
                    continue;
                field.setAccessible(true);
                if (field.getType().isPrimitive()) {
                    // Final primitives are skipped and never restored.
                    if (!Modifier.isFinal(field.getModifiers())) {
                        // The budget is checked before adding, so at most 2048 fields are kept.
                        if (fields.size() == MAX_FIELDS)
                            throw new IllegalStateException("Render state layout exceeds field budget");
                        fields.add(field);
                        owners.add(owner);
                    }
                    continue;
                }
                Object value = field.get(owner);
                // Only objects whose class name has the prefix, or object arrays holding such
                // elements, are descended into; primitive arrays are not captured.
                if (value != null && value.getClass().getName().startsWith(prefix))
                    collect(value.getClass(), value, prefix, fields, owners, visited, depth + 1);
                else if (value instanceof Object[])
                    for (Object element : (Object[]) value)
                        if (element != null && element.getClass().getName().startsWith(prefix))
                            collect(element.getClass(), element, prefix, fields, owners,
                                    visited, depth + 1);
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    void save() {
        if (saved)
            throw new IllegalStateException("Nested render state snapshot");
        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                Object owner = owners[i];
                switch (types[i]) {
                case 0:
                    values[i] = field.getBoolean(owner) ? 1L : 0L;
                    break;
                case 1:
                    values[i] = field.getByte(owner);
                    break;
                case 2:
                    values[i] = field.getShort(owner);
                    break;
                case 3:
                    values[i] = field.getChar(owner);
                    break;
                case 4:
                    values[i] = field.getInt(owner);
                    break;
                case 5:
                    values[i] = field.getLong(owner);
                    break;
                case 6:
                    // The int bits are sign-extended into the long; for example, -1.0f gives
                    // -1082130432, and the (int) cast in restore returns exactly those bits.
                    values[i] = Float.floatToRawIntBits(field.getFloat(owner));
                    break;
                default:
                    values[i] = Double.doubleToRawLongBits(field.getDouble(owner));
                    break;
                }
            }
            // The flag is set only after every read succeeds, so a failed save can be retried.
            saved = true;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    void restore() {
        if (!saved)
            throw new IllegalStateException("Missing render state snapshot");
        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                Object owner = owners[i];
                long value = values[i];
                switch (types[i]) {
                case 0:
                    field.setBoolean(owner, value != 0L);
                    break;
                case 1:
                    field.setByte(owner, (byte) value);
                    break;
                case 2:
                    field.setShort(owner, (short) value);
                    break;
                case 3:
                    field.setChar(owner, (char) value);
                    break;
                case 4:
                    field.setInt(owner, (int) value);
                    break;
                case 5:
                    field.setLong(owner, value);
                    break;
                case 6:
                    field.setFloat(owner, Float.intBitsToFloat((int) value));
                    break;
                default:
                    field.setDouble(owner, Double.longBitsToDouble(value));
                    break;
                }
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // The flag is cleared even if a write fails partway, so the next save is allowed and
            // fields after the failure keep their current values.
            saved = false;
        }
    }
}
