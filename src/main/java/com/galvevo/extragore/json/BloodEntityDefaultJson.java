/*
 * Builds the starting JSON of a new profile from BloodEntityConfig.BUILT_IN, so the written file
 * and the parser's fallbacks can't drift apart. Enum values are written in lower case, which the
 * parser accepts because it upper-cases them before matching.
 */
package com.galvevo.extragore.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** The configuration written into a new blood profile. */
public final class BloodEntityDefaultJson {
	private BloodEntityDefaultJson() {
	}

	/**
	 * Every field of "defaults" holds the built-in value, so the file shows what can be set. Groups
	 * start empty: each group is {"entities": [ids], ...fields that differ from the defaults}, and
	 * its name is the texture group (textures/name_0.png to name_3.png).
	 */
	public static JsonElement createRoot() {
		BloodEntityConfig.Values values = BloodEntityConfig.BUILT_IN;
		JsonObject defaults = new JsonObject();
		// %06X pads to six upper-case hex digits, so 0x8A0303 is written as "#8A0303", a form
		// color() accepts.
		defaults.addProperty("color", String.format(Locale.ROOT, "#%06X", values.rgb()));
		defaults.addProperty("brightness", name(values.brightness()));
		defaults.addProperty("count", values.count());
		defaults.addProperty("scale_min", values.scaleMin());
		defaults.addProperty("scale_max", values.scaleMax());
		defaults.addProperty("speed_min", values.speedMin());
		defaults.addProperty("speed_max", values.speedMax());
		defaults.addProperty("style", name(values.style()));
		defaults.addProperty("amalgamation", name(values.amalgamation()));
		defaults.addProperty("drip_chance", values.dripChance());
		defaults.addProperty("viscosity", values.viscosity());
		defaults.addProperty("life_min", values.lifeMin());
		defaults.addProperty("life_max", values.lifeMax());

		JsonObject root = new JsonObject();
		// BloodEntityConfig.parse reads only "defaults" and "groups" from the root, so this field
		// takes no part in the parsed values.
		root.addProperty("version", 1);
		root.add("defaults", defaults);
		root.add("groups", new JsonObject());
		return root;
	}

	private static String name(Enum<?> value) {
		return value.name().toLowerCase(Locale.ROOT);
	}
}
