/*
 * Recognizes one family of shader packs by the exact text of their particle, water, deferred and
 * composite fragments, then rewrites particle and underwater fragments so they reuse the pack's
 * own lighting, fog, shadow and underwater code. configure scans the programs once and sets the
 * shared state: material enables the particle rewrite, underwaterLayer with the two signatures
 * enables a separate underwater layer, and surfaceLighting holds extracted terrain lighting. Later
 * calls read that state, and particleFragmentFailed or underwaterLayerFailed switches the matching
 * feature off until configure runs again. Source inspection goes through clean, compact and
 * function, which strip comments, whitespace and float suffixes and cut out single brace-balanced
 * definitions; the inspecting helpers return null or false on an unrecognized shape, leaving the
 * feature off.
 */
package com.galvevo.extragore.compatibility.shader.pack;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;

/**
 * State is per instance and valid for the sources last passed to configure; the query and rewrite
 * methods depend on configure having run first.
 */
public final class ComplementaryReimaginedShaderAdapter implements ShaderAdapter {
	/**
	 * Prefix of every injected identifier; particleFragment and preWaterParticleFragment return
	 * their input unchanged when it already contains this prefix, so a fragment is never rewritten
	 * twice.
	 */
	private static final String PREFIX = "extragore_complementary_";
	/**
	 * Marker pairs the fallback particle fragment must contain exactly once each; marked extracts
	 * the text between a pair and replaceMarked swaps it for pack-backed code.
	 */
	private static final String LIGHT_BEGIN = "/* EXTRAGORE_LIGHTING_BEGIN */";
	private static final String LIGHT_END = "/* EXTRAGORE_LIGHTING_END */";
	private static final String FOG_BEGIN = "/* EXTRAGORE_FOG_BEGIN */";
	private static final String FOG_END = "/* EXTRAGORE_FOG_END */";
	private static final String WATER_BEGIN = "/* EXTRAGORE_WATER_BEGIN */";
	private static final String WATER_END = "/* EXTRAGORE_WATER_END */";
	/**
	 * Block comments match lazily across lines, line comments up to the line end; clean replaces
	 * each with a single space.
	 */
	private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\\r\\n]*", Pattern.DOTALL);
	/**
	 * Shadow functions copied with the terrain lighting when it calls GetShadow; surface prefixes
	 * every one of these names so the copies cannot clash with same-named definitions elsewhere in
	 * the combined source.
	 */
	private static final String[] SHADOW_HELPERS = {
			"GetShadowPos", "SampleShadow", "InterleavedGradientNoiseForShadows", "offsetDist",
			"SampleTAAFilteredShadow", "SampleBasicFilteredShadow", "GetShadow"
	};
	/**
	 * True only when configure found a scene-sampling composite1 and every non-blank particle or
	 * textured program passed material; particleFragmentFailed clears it.
	 */
	private boolean material;
	/**
	 * Renamed terrain lighting built by surface, or null when gbuffers_terrain is absent or
	 * unrecognized; appended to each rewritten particle fragment.
	 */
	private String surfaceLighting;
	/**
	 * Set only when configure verified the whole composite1 to composite5 chain;
	 * underwaterLayerFailed clears it.
	 */
	private boolean underwaterLayer;
	/**
	 * Number-normalized absorption or post-processing text from composite1, compared with
	 * candidate fragments in underwaterLayerConsumer.
	 */
	private String underwaterSignature;
	/**
	 * Normalized bloom fog signature that the encoding and decoding passes must both produce.
	 */
	private String bloomSignature;
	/**
	 * GL program name holding a usable moonPhase uniform, or 0 while none has been found.
	 */
	private int fogUniformSource;
	/**
	 * Programs already inspected by observeComposite; observeComposite stops adding at 128
	 * entries.
	 */
	private final Set<Integer> observedPrograms = new HashSet<>();

	@Override
	public String id() {
		return "complementary_reimagined";
	}

	@Override
	public boolean matches(ShaderSources sources) {
		// All five checks must pass: the particle sources must mention the lighting and normal
		// tokens, gbuffers_water and deferred1 must hold the listed tokens, and deferred1 must
		// contain the exact water reflection encode followed by the two-target write, with any
		// whitespace between tokens.
		return sources.particleTokens("DoLighting", "ScreenToView", "worldGeoNormal", "translucentMult")
				&& sources.fragmentTokens("gbuffers_water", "DoLighting", "translucentMultCalculated", "skyLightFactor")
				&& sources.fragmentTokens("deferred1", "waterRefColor", "cloudLinearDepth")
				&& sources.fragmentPattern("deferred1", "\\bwaterRefColor\\s*=\\s*sqrt\\s*\\(\\s*waterRefColor\\s*\\)\\s*\\*\\s*0\\.5\\s*;")
				&& sources.fragmentPattern("deferred1", "\\bgl_FragData\\s*\\[\\s*0\\s*]\\s*=\\s*vec4\\s*\\(\\s*color\\s*\\.\\s*rgb\\s*,\\s*1\\.0\\s*\\)\\s*;\\s*gl_FragData\\s*\\[\\s*1\\s*]\\s*=\\s*vec4\\s*\\(\\s*waterRefColor\\s*,\\s*cloudLinearDepth\\s*\\)\\s*;");
	}

	@Override
	public void configure(ShaderSources sources) {
		// Every field is reset before any check, so each early return below leaves all features
		// off instead of keeping the previous pack's state.
		material = false;
		surfaceLighting = null;
		underwaterLayer = false;
		bloomSignature = null;
		underwaterSignature = null;
		fogUniformSource = 0;
		observedPrograms.clear();
		if (sources == null)
			return;
		boolean supported = false;
		boolean consumer = false;
		String surface = null;
		String composite1 = null;
		String composite5 = null;
		String composite3 = null;
		String composite2 = null;
		String composite4 = null;
		// Each named program may appear at most once; a duplicate aborts with every feature still
		// off.
		for (ShaderSources.Program program : sources.programs()) {
			if (program.name().equals("composite1")) {
				if (composite1 != null)
					return;
				composite1 = program.fragment();
				// composite1 decides whether a native-scene consumer exists; sceneSampler returns
				// the sampler it reads colour from, or null.
				consumer = sceneSampler(composite1) != null;
			}
			if (program.name().equals("composite5")) {
				if (composite5 != null)
					return;
				composite5 = program.fragment();
			}
			if (program.name().equals("composite3")) {
				if (composite3 != null)
					return;
				composite3 = program.fragment();
			}
			if (program.name().equals("composite2")) {
				if (composite2 != null)
					return;
				composite2 = program.fragment();
			}
			if (program.name().equals("composite4")) {
				if (composite4 != null)
					return;
				composite4 = program.fragment();
			}
			if (program.name().equals("gbuffers_terrain")) {
				if (surface != null)
					return;
				surface = program.fragment();
			}
			// Every non-blank particles, particles_trans, textured or textured_lit fragment must
			// pass material; one failure aborts, and at least one success is needed to set
			// supported.
			if (program.name().matches("gbuffers_(?:particles(?:_trans)?|textured(?:_lit)?)")
					&& !program.fragment().isBlank()) {
				if (material(program.fragment()) == null)
					return;
				supported = true;
			}
		}
		// Both a recognized particle fragment and a scene-sampling composite1 are required; with
		// either missing, the surface lighting and underwater checks below are skipped.
		material = supported && consumer;
		if (material && surface != null)
			surfaceLighting = surface(surface);
		// The underwater layer needs underwater parts in composite1, the same bloom signature in
		// composite1 and composite5, composite5 and composite3 using the same copy sampler,
		// composite2 absent, blank or copying that same sampler, and composite4 writing only
		// bloom.
		if (material) {
			String[] underwater = underwater(composite1);
			String bloomEncoding = bloomEncoding(composite1);
			String bloomDecoding = bloomDecoding(composite5);
			String sceneCopy = correctionSampler(composite5);
			if (underwater != null && bloomEncoding != null && bloomEncoding.equals(bloomDecoding) && sceneCopy != null
					&& sceneCopy.equals(copySampler(composite3))
					&& (composite2 == null || composite2.isBlank() || sceneCopy.equals(copySampler(composite2)))
					&& bloomOnly(composite4)) {
				// Only the normalized second element is stored, so later fragments match even when
				// a literal is spelled 0.5f rather than 0.50.
				underwaterSignature = numericSyntax(underwater[1]);
				bloomSignature = bloomEncoding;
				underwaterLayer = true;
			}
		}
	}

	@Override
	public WaterComposition waterComposition() {
		return WaterComposition.NATIVE_SCENE;
	}

	@Override
	public boolean captureDeferredShadows() {
		return false;
	}

	@Override
	public int sceneColorExponent() {
		// Returns 1 while the particle rewrite is active and 0 otherwise.
		return material ? 1 : 0;
	}

	@Override
	public boolean nativeSceneInput() {
		return material;
	}

	@Override
	public float nativeSceneInputExponent() {
		// Numerically about 1/2.2, the inverse of the pow(color, vec3(2.2)) step that sceneSampler
		// requires in composite1.
		return 0.45454544F;
	}

	@Override
	public boolean nativeUnderwater() {
		return material;
	}

	/**
	 * Clearing material also turns off the native scene input, native underwater handling,
	 * temporalSceneSampler and the underwater layer until configure runs again.
	 */
	@Override
	public void particleFragmentFailed() {
		material = false;
	}

	@Override
	public String temporalSceneSampler(String fragment) {
		// Returns the composite's colour sampler only while the rewrite is active and the fragment
		// has the expected scene-sampling shape.
		return material ? sceneSampler(fragment) : null;
	}

	@Override
	public boolean separateUnderwaterLayer() {
		return material && underwaterLayer;
	}

	@Override
	public void underwaterLayerFailed() {
		underwaterLayer = false;
	}

	@Override
	public boolean underwaterLayerConsumer(String fragment) {
		// A fragment qualifies only when its underwater parts and its bloom signature normalize to
		// the same text recorded by configure; a fragment without underwater parts fails.
		if (!separateUnderwaterLayer())
			return false;
		String[] underwater = underwater(fragment);
		return underwater != null && underwaterSignature.equals(numericSyntax(underwater[1]))
				&& bloomSignature.equals(bloomEncoding(fragment));
	}

	@Override
	public int atmosphereOutput(String fragment) {
		// Output index 0 for a qualifying underwater consumer, and -1 for any other fragment.
		return underwaterLayerConsumer(fragment) ? 0 : -1;
	}

	@Override
	public String underwaterLayerCorrectionSampler(String fragment) {
		// The correction sampler is returned only for a bloom decoding pass whose signature equals
		// the encoding seen in composite1.
		return separateUnderwaterLayer() && bloomSignature.equals(bloomDecoding(fragment))
				? correctionSampler(fragment) : null;
	}

	@Override
	public String underwaterLayerFragment(String fragment) {
		// Fragments that already mention BloodWater are declined, as are non-consumers.
		if (!underwaterLayerConsumer(fragment) || fragment.contains("BloodWater"))
			return null;
		String[] underwater = underwater(fragment);
		// The native main is removed and its out declarations become plain globals; for example
		// layout(location = 0) out vec4 col; becomes vec4 col;, so they compile as ordinary
		// variables inside the template.
		String source = clean(fragment);
		String main = function(source, "main");
		source = source.replace(main, "").replaceAll(
				"(?m)(?:layout\\s*\\([^;{}]*\\)\\s*)?\\bout\\s+(vec[234]|float|int)\\s+([A-Za-z_]\\w*(?:\\s*\\[[^;]+])?)\\s*;",
				"$1 $2;");
		// The template receives three format arguments in order: the stripped source, the dither
		// statements, and the absorption or post-processing text.
		String underwaterLayer = ShaderAssets.source("compatibility/pack/complementary/underwater_layer.glsl")
				.formatted(source, underwater[0], underwater[1]);
		// Only currentUnderwater returns a third element; for that layout the VdotL/VdotU
		// declaration is dropped, and the text from the vlFactorM line to the // Bloom sees
		// comment is replaced by a zeroed volumetricEffect plus the extracted post-processing
		// block.
		if (underwater.length > 2) {
			underwaterLayer = underwaterLayer.replaceAll(
					"\\bfloat\\s+VdotL\\s*=\\s*dot\\s*\\(\\s*nViewPos\\s*,\\s*lightVec\\s*\\)\\s*,\\s*VdotU\\s*=\\s*dot\\s*\\(\\s*nViewPos\\s*,\\s*upVec\\s*\\)\\s*;",
					"");
			Matcher start = Pattern.compile("\\bfloat\\s+vlFactorM\\s*=\\s*vlFactor\\s*;")
					.matcher(underwaterLayer);
			// The search starts at the last void main(), so a vlFactorM line in an earlier
			// function is not picked; if either anchor is missing or out of order, the whole layer
			// is declined.
			int from = start.find(Math.max(0, underwaterLayer.lastIndexOf("void main()"))) ? start.start() : -1;
			int to = underwaterLayer.indexOf("// Bloom sees", from);
			if (from < 0 || to <= from)
				return null;
			underwaterLayer = underwaterLayer.substring(0, from) + "vec4 volumetricEffect=vec4(0.0);\n"
					+ underwater[1] + "\n" + underwaterLayer.substring(to);
		}
		return underwaterLayer;
	}

	@Override
	public void observeComposite(int program, String fragment) {
		// Inspection stops once a source is found; each program is examined at most once, at most
		// 128 are tracked, and non-positive names are ignored.
		if (!material || program <= 0 || fogUniformSource != 0 || observedPrograms.contains(program)
				|| observedPrograms.size() >= 128)
			return;
		observedPrograms.add(program);
		// Only a fragment with the deferred water reflection output and exactly one int moonPhase
		// declaration is queried from GL.
		if (!moonPhaseSource(fragment))
			return;
		// The linked program must also report a valid index and location, type GL_INT, array size
		// 1 and no uniform block; otherwise the program only stays recorded as observed.
		int index = GL31.glGetUniformIndices(program, "moonPhase");
		if (index == GL31.GL_INVALID_INDEX || GL20.glGetUniformLocation(program, "moonPhase") < 0
				|| GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_TYPE) != GL11.GL_INT
				|| GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_SIZE) != 1
				|| GL31.glGetActiveUniformsi(program, index, GL31.GL_UNIFORM_BLOCK_INDEX) != GL31.GL_INVALID_INDEX)
			return;
		fogUniformSource = program;
	}

	@Override
	public int fogUniformSource() {
		return fogUniformSource;
	}

	@Override
	public void forgetProgram(int program) {
		// Forgetting the name lets a later program that reuses it be inspected again, and it
		// clears the fog source when it was this program.
		observedPrograms.remove(program);
		if (fogUniformSource == program)
			fogUniformSource = 0;
	}

	@Override
	public String particleFragment(String nativeFragment, String fallback) {
		// The fallback comes back untouched when the rewrite is off, either input is null, or the
		// native fragment was already rewritten.
		if (!material || fallback == null || nativeFragment == null || nativeFragment.contains(PREFIX))
			return fallback;
		String[] nativeMaterial = material(nativeFragment);
		String oldLight = marked(fallback, LIGHT_BEGIN, LIGHT_END);
		String oldFog = marked(fallback, FOG_BEGIN, FOG_END);
		String oldWater = marked(fallback, WATER_BEGIN, WATER_END);
		// An unrecognized native fragment, or any missing or duplicated marker pair in the
		// fallback, disables the rewrite for every later fragment, not just this one.
		if (nativeMaterial == null || oldLight == null || oldFog == null || oldWater == null) {
			particleFragmentFailed();
			return fallback;
		}
		String source = clean(nativeFragment);
		String main = function(source, "main");
		// ownedShadows may insert the prefixed shadow helper before GetShadowPos; null means the
		// pack's shadow comparison has an unexpected form.
		String[] owned = ownedShadows(source);
		if (owned == null) {
			particleFragmentFailed();
			return fallback;
		}
		source = owned[0];
		// The native main is renamed instead of removed, so the fallback's main stays the only
		// entry point while the rest of the native code remains intact.
		source = source.replace(main, main.replaceFirst("\\bmain\\b", PREFIX + "unused_main"));
		source = source.replaceAll(
				"(?m)(?:layout\\s*\\([^;{}]*\\)\\s*)?\\bout\\s+(vec[234]|float|int)\\s+([A-Za-z_]\\w*(?:\\s*\\[[^;]+])?)\\s*;",
				"$1 $2;");
		// DoLighting is copied under the prefixed name, and each glColor.a read in it is replaced
		// by 1.0.
		String light = neutralLighting(nativeMaterial[1], PREFIX + "lighting");
		String nativeGate = "BloodNativeScene != 0";
		String normal = PREFIX + "normal";
		// Condition text passed to the lighting templates: BloodAttached nonzero, BloodLayerDepth
		// not 2, no BloodWaterDensity, and an empty BloodWaterRect, meaning z is not above x or w
		// is not above y.
		String owners = "BloodAttached != 0 && BloodLayerDepth != 2 && BloodWaterDensity <= 0.0 && !(BloodWaterRect.z > BloodWaterRect.x && BloodWaterRect.w > BloodWaterRect.y)";
		// Shared preamble that rebuilds viewPos, lViewPos and playerPos from BloodViewPosition,
		// followed by the native dither statements.
		String common = "vec3 viewPos = BloodViewPosition; float lViewPos = length(viewPos);\nvec3 playerPos = ViewToPlayer(viewPos);\n"
				+ nativeMaterial[2] + "\n";
		// Passed as text to the surface call template: 1.0 when observeComposite has already found
		// a moonPhase source, 0.0 otherwise.
		String fogMoon = fogUniformSource != 0 ? "1.0" : "0.0";
		String nativeLight = ShaderAssets.source("compatibility/pack/complementary/material_lighting.glsl").formatted(
				nativeGate,
				common,
				owners,
				normal,
				surfaceLighting == null ? "" : ShaderAssets.source(
						"compatibility/pack/complementary/surface_lighting_call.glsl").formatted(owners, PREFIX, fogMoon),
				PREFIX,
				nativeMaterial[3],
				oldLight);
		String nativeFog = ShaderAssets.source("compatibility/pack/complementary/material_fog.glsl").formatted(
				nativeGate,
				common,
				nativeMaterial[6],
				oldFog);
		// replaceMarked is reached only after marked confirmed that each pair occurs once and in
		// order, which replaceMarked itself does not check.
		String fragment = replaceMarked(fallback, LIGHT_BEGIN, LIGHT_END, nativeLight);
		fragment = replaceMarked(fragment, FOG_BEGIN, FOG_END, nativeFog);
		// The fallback water code still runs on the non-native path; it is skipped only when the
		// native scene is used and isEyeInWater equals 1.
		fragment = replaceMarked(fragment, WATER_BEGIN, WATER_END,
				"if (!(" + nativeGate + ") || isEyeInWater != 1) {\n" + oldWater + "\n}\n");
		fragment = fragment.replace("void main() {", ShaderAssets.source(
				"compatibility/pack/complementary/material_entry.glsl").formatted(normal, normal, normal, normal,
				normal));
		// With BloodNativeScene set, fallback shadowVisibility calls yield 1.0 instead of
		// sampling.
		fragment = fragment.replaceAll("\\bshadowVisibility\\(shadowPosition,\\s*shadowDx,\\s*shadowDy\\)",
				"(BloodNativeScene != 0 ? 1.0 : shadowVisibility(shadowPosition,shadowDx,shadowDy))");
		// The result begins with the native source, and GLSL allows a single #version directive
		// that must come before other code, so the fallback's directive is removed.
		fragment = fragment.replaceFirst("(?m)^\\s*#version[^\\r\\n]*", "");
		// When a shadow helper was inserted, the five owned declarations it was formatted with are
		// removed from the fallback so they are not declared twice.
		if (!owned[1].isEmpty())
			for (String declaration : ownedDeclarations())
				fragment = fragment.replace(declaration, "");
		// Final order is the native source with helpers, the prefixed lighting, the optional
		// surface lighting, then the rewritten fallback.
		return source + "\n" + light + "\n" + (surfaceLighting == null ? "" : surfaceLighting) + "\n" + fragment;
	}

	@Override
	public String preWaterParticleFragment(String nativeFragment) {
		if (!material || nativeFragment == null || nativeFragment.contains(PREFIX))
			return nativeFragment;
		String[] nativeMaterial = material(nativeFragment);
		if (nativeMaterial == null) {
			particleFragmentFailed();
			return nativeFragment;
		}
		String clean = clean(nativeFragment);
		String main = function(clean, "main");
		String light = neutralLighting(nativeMaterial[1], PREFIX + "lighting");
		String body = ShaderAssets.source("compatibility/pack/complementary/pre_water_particle.glsl").formatted(
				nativeMaterial[2],
				PREFIX,
				nativeMaterial[3],
				nativeMaterial[6],
				nativeMaterial[4],
				nativeMaterial[5]);
		// Unlike particleFragment, the comment-free native source is kept and its main is replaced
		// outright by a BloodNativeFullbright input, the prefixed lighting and a template body
		// built from the native dither, noSmoothLighting literal, fog arguments, material mask and
		// post-lighting code.
		return clean.replace(main, "flat in int BloodNativeFullbright;\n" + light + "\n" + body);
	}

	/**
	 * Returns main, DoLighting, the dither statements, the noSmoothLighting literal, a
	 * materialMask declaration, the text from the translucentMult declaration to main's closing
	 * brace, and the extra DoFog arguments, or null if any expected shape differs.
	 */
	private static String[] material(String fragment) {
		if (!effective(fragment))
			return null;
		String source = clean(fragment);
		String main = function(source, "main");
		String lighting = function(source, "DoLighting");
		// Signatures and calls are compared on compacted text, so spacing, line breaks and f
		// suffixes do not matter.
		if (main == null || lighting == null || function(source, "DoFog") == null
				|| function(source, "ViewToPlayer") == null
				|| !compact(lighting).startsWith(
						"voidDoLighting(inoutvec4color,inoutvec3shadowMult,vec3playerPos,vec3viewPos,floatlViewPos,vec3geoNormal,vec3normalM,floatdither,vec3worldGeoNormal,vec2lightmap,boolnoSmoothLighting,boolnoDirectionalShading,boolnoVanillaAO,boolcenterShadowBias,intsubsurfaceMode,floatsmoothnessG,floathighlightMult,floatemission){"))
			return null;
		String mainCompact = compact(main);
		// When main calls DoFog with the two extra arguments false and 0.0, fog becomes ", false,
		// 0.0" and DoFog's own signature must accept isReflection and lBlockPos; otherwise fog is
		// empty.
		String fog = mainCompact.contains("DoFog(color,sky,lViewPos,playerPos,VdotU,VdotS,dither,false,0.0);")
				? ", false, 0.0" : "";
		if (!fog.isEmpty() && !compact(function(source, "DoFog")).startsWith(
						"voidDoFog(inoutvec4color,inoutfloatskyFade,floatlViewPos,vec3playerPos,floatVdotU,floatVdotS,floatdither,boolisReflection,floatlBlockPos){"))
			return null;
		if (!mainCompact.contains(
						"DoLighting(color,shadowMult,playerPos,viewPos,lViewPos,geoNormal,normalM,dither,worldGeoNormal,lmCoordM,noSmoothLighting,false,true,false,0,0.0,1.0,emission);")
				|| !mainCompact.contains(
						"DoFog(color,sky,lViewPos,playerPos,VdotU,VdotS,dither" + compact(fog) + ");")
				|| !mainCompact.contains("color.a=prevAlpha;") || !mainCompact.contains("translucentMult"))
			return null;
		// The first dither declaration must read noisetex and be the only one; a single optional
		// fract reassignment is appended, and a second reassignment rejects the fragment.
		Matcher bayer = Pattern.compile("\\bfloat\\s+dither\\s*=\\s*[^;{}]+;").matcher(main);
		if (!bayer.find())
			return null;
		String dither = bayer.group();
		if (dither.contains("noisetex") && !bayer.find()) {
			Matcher noise = Pattern.compile("\\bdither\\s*=\\s*fract\\s*\\([^;{}]+;").matcher(main);
			if (noise.find()) {
				dither += "\n" + noise.group();
				if (noise.find())
					return null;
			}
		} else {
			return null;
		}
		// The atmosphere colour refresh is carried along with the dither statements when main
		// contains it.
		if (Pattern.compile("\\batmColorMult\\s*=\\s*GetAtmColorMult\\s*\\(\\s*\\)\\s*;").matcher(main).find())
			dither += "\natmColorMult = GetAtmColorMult();";
		Matcher smooth = Pattern.compile("\\bbool\\s+noSmoothLighting\\s*=\\s*(true|false)\\s*;").matcher(main);
		if (!smooth.find())
			return null;
		String noSmooth = smooth.group(1);
		// Exactly one noSmoothLighting declaration with a literal value is allowed.
		if (smooth.find())
			return null;
		// Takes the first materialMask assignment's value up to a semicolon, comma or brace; for
		// example materialMask = a * 2.0; yields float materialMask = a * 2.0;.
		Matcher mask = Pattern.compile("\\bmaterialMask\\s*=\\s*([^;{},]+)").matcher(main);
		if (!mask.find())
			return null;
		String materialMask = "float materialMask = " + mask.group(1) + ";";
		Matcher store = Pattern.compile("\\bvec3\\s+translucentMult\\s*=").matcher(main);
		if (!store.find())
			return null;
		// post excludes main's final brace and must still write color to output 0.
		String post = main.substring(store.start(), main.lastIndexOf('}'));
		if (!Pattern.compile("(?:gl_FragData\\s*\\[\\s*0\\s*]|iris_FragData0)\\s*=\\s*color\\s*;").matcher(post)
				.find())
			return null;
		return new String[] { main, lighting, dither, noSmooth, materialMask, post, fog };
	}

	/**
	 * The first DoLighting token is the definition's own name, because the extracted text starts
	 * with the signature; only that one is renamed, so recursive or later uses keep the old name.
	 */
	private static String neutralLighting(String lighting, String name) {
		return lighting.replaceFirst("\\bDoLighting\\b", name).replaceAll("\\bglColor\\s*\\.\\s*a\\b", "1.0");
	}

	/**
	 * Copies terrain DoLighting with its GGX, GetNoHSquared and shadow helpers, renames all of
	 * them with the surface prefix, rewrites shadow and legacy texture calls, and prepends local
	 * geoNdotU and signMidCoordPos declarations; returns null on any unrecognized shape.
	 */
	private static String surface(String fragment) {
		if (!effective(fragment))
			return null;
		String source = clean(fragment);
		String lighting = function(source, "DoLighting");
		// Rejects terrain lighting that lacks the listed tokens, uses ComputeTexelOffset, or uses
		// signMidCoordPos without subsurfaceMode.
		if (lighting == null || !lighting.contains("centerPlayerPos") || !lighting.contains("distanceBias")
				|| !lighting.contains("geoNdotU") || !source.contains("worldGeoNormal")
				|| lighting.contains("ComputeTexelOffset")
				|| lighting.contains("signMidCoordPos") && !lighting.contains("subsurfaceMode"))
			return null;
		StringBuilder helpers = new StringBuilder();
		if (Pattern.compile("\\bGGX\\s*\\(").matcher(lighting).find()) {
			String ggx = function(source, "GGX");
			if (ggx == null)
				return null;
			if (Pattern.compile("\\bGetNoHSquared\\s*\\(").matcher(ggx).find()) {
				String area = function(source, "GetNoHSquared");
				if (area == null)
					return null;
				helpers.append(area).append('\n');
			}
			// Inside the GGX copy every standalone normal becomes normalM.
			helpers.append(ggx.replaceAll("\\bnormal\\b", "normalM")).append('\n');
		}
		if (lighting.contains("GetShadow(")) {
			for (String name : SHADOW_HELPERS) {
				String helper = function(source, name);
				if (helper == null)
					return null;
				helpers.append(helper).append('\n');
			}
		}
		String result = helpers + neutralLighting(lighting, PREFIX + "surface_lighting");
		// Renaming runs over helpers and lighting together, so calls between the copies follow the
		// new names.
		for (String name : SHADOW_HELPERS)
			result = result.replaceAll("\\b" + name + "\\b", PREFIX + "surface_" + name);
		for (String name : new String[] { "GGX", "GetNoHSquared" })
			result = result.replaceAll("\\b" + name + "\\b", PREFIX + "surface_" + name);
		// Shadow comparisons become prefixed shadow calls, then legacy texture calls are
		// converted; either step returns null on unbalanced parentheses.
		result = replaceComparisons(result);
		if (result == null)
			return null;
		result = coreTextures(result);
		if (result == null)
			return null;
		// geoNdotU is recomputed from geoNormal and upVec and signMidCoordPos is fixed at zero,
		// inserted as the first statements of the renamed function's body.
		String declaration = "float geoNdotU = dot(geoNormal, upVec); vec2 signMidCoordPos = vec2(0.0);\n";
		int body = result.indexOf('{', result.indexOf("void " + PREFIX + "surface_lighting"));
		if (body < 0)
			return null;
		return result.substring(0, body + 1) + declaration + result.substring(body + 1);
	}

	/**
	 * Without GetShadow the source is returned with an empty helper; otherwise the single shadow0
	 * comparison in SampleShadow must have a known form, all shadowtex0 comparisons are rewritten,
	 * and a formatted helper is inserted before GetShadowPos. The second element is the helper, so
	 * callers can tell whether one was inserted.
	 */
	private static String[] ownedShadows(String source) {
		if (function(source, "GetShadow") == null)
			return new String[] { source, "" };
		String sample = function(source, "SampleShadow");
		if (sample == null)
			return null;
		Matcher comparison = Pattern.compile("\\bfloat\\s+shadow0\\s*=\\s*([^;]+);").matcher(sample);
		if (!comparison.find())
			return null;
		String mode = comparison.group(1);
		if (comparison.find())
			return null;
		String compact = compact(mode);
		// Only these four compacted forms are accepted; the shadow2D form selects shadow2D for the
		// helper, and the three texture forms select texture.
		if (!compact.equals("shadow2D(shadowtex0,vec3(shadowPos.st,shadowPos.z)).x")
				&& !compact.equals("texture(shadowtex0,vec3(shadowPos.st,shadowPos.z))")
				&& !compact.equals("texture(shadowtex0,vec3(shadowPos.st,shadowPos.z)).x")
				&& !compact.equals("vec4(texture(shadowtex0,vec3(shadowPos.st,shadowPos.z))).x"))
			return null;
		String function = compact.startsWith("shadow2D") ? "shadow2D" : "texture";
		String helper = ShaderAssets.source("compatibility/pack/complementary/owned_shadows.glsl").formatted(
				String.join("\n", ownedDeclarations()),
				PREFIX,
				function);
		String changed = replaceComparisons(source);
		if (changed == null)
			return null;
		String first = function(changed, "GetShadowPos");
		if (first == null)
			return null;
		// The helper goes directly before the GetShadowPos definition, ahead of the code that now
		// calls the prefixed shadow function.
		int start = changed.indexOf(first);
		if (start < 0)
			return null;
		return new String[] { changed.substring(0, start) + helper + changed.substring(start), helper };
	}

	/**
	 * Declarations passed to the owned shadow helper; particleFragment removes these exact strings
	 * from the fallback when a helper was inserted.
	 */
	private static String[] ownedDeclarations() {
		return new String[] {
				"uniform sampler2D BloodShadowDepth;",
				"uniform sampler2D BloodShadowOwners;",
				"uniform int BloodShadowEnabled;",
				"uniform int BloodOwnersEnabled;",
				"flat in float BloodShadowOwner;"
		};
	}

	/**
	 * Converts texture2DLod( to textureLod(, texture2D( to texture(, and shadow2D(args) to
	 * vec4(texture(args)), so shadow2D(s, p).x becomes vec4(texture(s, p)).x.
	 */
	private static String coreTextures(String source) {
		source = source.replaceAll("\\btexture2DLod\\s*\\(", "textureLod(")
				.replaceAll("\\btexture2D\\s*\\(", "texture(");
		Matcher matcher = Pattern.compile("\\bshadow2D\\s*\\(").matcher(source);
		StringBuilder result = new StringBuilder();
		int previous = 0;
		while (matcher.find()) {
			int end = matcher.end();
			// Parentheses are counted from the opening one, so nested calls inside the arguments
			// stay in the copied span; reaching the end of text unbalanced returns null.
			int depth = 1;
			while (end < source.length() && depth > 0) {
				char character = source.charAt(end);
				if (character == '(')
					depth++;
				else if (character == ')')
					depth--;
				end++;
			}
			if (depth != 0)
				return null;
			result.append(source, previous, matcher.start()).append("vec4(texture(")
					.append(source, matcher.end(), end - 1).append("))");
			previous = end;
		}
		return result.append(source.substring(previous)).toString();
	}

	/**
	 * Each texture or shadow2D call on shadowtex0, together with a directly following .x, becomes
	 * a prefixed shadow call on the position argument; shadow2D(shadowtex0, vec3(p.st, p.z)).x
	 * becomes extragore_complementary_shadow(vec3(p.st, p.z)).
	 */
	private static String replaceComparisons(String source) {
		Matcher matcher = Pattern.compile("\\b(?:texture|shadow2D)\\s*\\(\\s*shadowtex0\\s*,\\s*").matcher(source);
		StringBuilder result = new StringBuilder();
		int previous = 0;
		while (matcher.find()) {
			// A match starting inside text already consumed is skipped; it stays as written within
			// the copied argument.
			if (matcher.start() < previous)
				continue;
			int end = matcher.end();
			int depth = 1;
			while (end < source.length() && depth > 0) {
				char character = source.charAt(end);
				if (character == '(')
					depth++;
				else if (character == ')')
					depth--;
				end++;
			}
			if (depth != 0)
				return null;
			String position = source.substring(matcher.end(), end - 1);
			int consumed = end;
			Matcher swizzle = Pattern.compile("\\s*\\.\\s*x\\b").matcher(source.substring(end));
			if (swizzle.lookingAt())
				consumed += swizzle.end();
			result.append(source, previous, matcher.start()).append(PREFIX).append("shadow(").append(position)
					.append(')');
			previous = consumed;
		}
		return result.append(source.substring(previous)).toString();
	}

	/**
	 * Accepts a composite main that reads colour once by texelFetch, reads z0 from depthtex0 and
	 * z1 from depthtex1, applies the 2.2 power once after that read, and writes vec4(color, 1.0)
	 * once after the conversion; returns the colour sampler name. Tonemapping or TAA in main
	 * rejects it.
	 */
	private static String sceneSampler(String fragment) {
		if (!effective(fragment))
			return null;
		String source = clean(fragment);
		String main = function(source, "main");
		if (main == null || !main.contains("translucentMult") || !main.contains("volumetricEffect")
				|| !main.contains("isEyeInWater") || main.contains("DoCompTonemap(") || main.contains("DoTAA("))
			return null;
		Matcher sample = Pattern.compile(
				"\\bvec3\\s+color\\s*=\\s*texelFetch\\s*\\(\\s*(\\w+)\\s*,\\s*texelCoord\\s*,\\s*0\\s*\\)\\s*\\.\\s*rgb\\s*;")
				.matcher(main);
		if (!sample.find())
			return null;
		String sampler = sample.group(1);
		int sampled = sample.end();
		if (sample.find())
			return null;
		for (int i = 0; i < 2; i++)
			if (!Pattern.compile("\\bfloat\\s+z" + i + "\\s*=\\s*texelFetch\\s*\\(\\s*depthtex" + i
							+ "\\s*,\\s*texelCoord\\s*,\\s*0\\s*\\)\\s*\\.\\s*r\\s*;").matcher(main).find())
				return null;
		Matcher linear = Pattern.compile(
				"\\bcolor\\s*=\\s*pow\\s*\\(\\s*color\\s*,\\s*vec3\\s*\\(\\s*2\\.2[Ff]?\\s*\\)\\s*\\)\\s*;")
				.matcher(main);
		if (!linear.find() || linear.start() < sampled)
			return null;
		int converted = linear.end();
		if (linear.find())
			return null;
		Matcher output = Pattern.compile(
				"(?:gl_FragData\\s*\\[\\s*0\\s*]|iris_FragData0)\\s*=\\s*vec4\\s*\\(\\s*color\\s*,\\s*1\\.0[Ff]?\\s*\\)\\s*;")
				.matcher(main);
		return output.find() && output.start() >= converted && !output.find() ? sampler : null;
	}

	/**
	 * Returns the dither statements and the underwater absorption block of a scene-sampling
	 * composite, trying the layout handled by currentUnderwater first and otherwise requiring the
	 * other GetVolumetricLight signature and a fixed order of post-processing steps.
	 */
	private static String[] underwater(String fragment) {
		if (sceneSampler(fragment) == null)
			return null;
		String source = clean(fragment);
		String main = function(source, "main");
		String volume = function(source, "GetVolumetricLight");
		String[] current = currentUnderwater(source, main, volume);
		if (current != null)
			return current;
		if (volume == null || !compact(volume).startsWith(
						"vec4GetVolumetricLight(inoutvec3color,inoutfloatvlFactor,vec3translucentMult,floatlViewPos0,floatlViewPos1,vec3nViewPos,floatVdotL,floatVdotU,vec2texCoord,floatz0,floatz1,floatdither){"))
			return null;
		String fused = compact(main);
		if (!fused.contains(
						"vec4screenPos=vec4(texCoord,z0,1.0);vec4viewPos=gbufferProjectionInverse*(screenPos*2.0-1.0);viewPos/=viewPos.w;floatlViewPos=length(viewPos.xyz);")
				|| !fused.contains("if(isEyeInWater==1){if(z0==1.0)color.rgb=waterFogColor;"))
			return null;
		String call = "volumetricEffect=GetVolumetricLight(color,vlFactorM,translucentMult,lViewPos,lViewPos1,nViewPos,VdotL,VdotU,texCoord,z0,z1,dither);";
		int integrated = fused.indexOf(call);
		int linear = fused.indexOf("color=pow(color,vec3(2.2));");
		int added = fused.indexOf("color+=volumetricEffect.rgb;");
		int bloomFog = fused.indexOf("color*=GetBloomFog(lViewPos);");
		// In compacted main the single volumetric call must come first, then the 2.2 power, then
		// the volumetricEffect addition, then the GetBloomFog multiplication.
		if (integrated < 0 || linear <= integrated || added <= linear || bloomFog <= added
				|| fused.indexOf(call, integrated + 1) >= 0)
			return null;
		// Decimal literal with optional sign, exponent and f suffix, such as -1.5e3f or .25.
		String number = "[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?[fF]?";
		Matcher water = Pattern.compile("\\bvec3\\s+underwaterMult\\s*=\\s*vec3\\s*\\(\\s*" + number
				+ "\\s*,\\s*" + number + "\\s*,\\s*" + number
				+ "\\s*\\)\\s*;\\s*color\\s*\\.\\s*rgb\\s*\\*=\\s*underwaterMult\\s*\\*\\s*" + number
				+ "\\s*;\\s*volumetricEffect\\s*\\.\\s*rgb\\s*\\*=\\s*pow2\\s*\\(\\s*underwaterMult\\s*\\*\\s*"
				+ number + "\\s*\\)\\s*;").matcher(main);
		if (!water.find())
			return null;
		String absorption = water.group();
		int absorptionCompact = fused.indexOf(compact(absorption));
		// The absorption block must be unique and lie between the volumetric call and the 2.2
		// power.
		if (water.find() || absorptionCompact <= integrated || absorptionCompact >= linear)
			return null;
		Matcher output = Pattern.compile("(?:gl_FragData\\[0]|iris_FragData0)=vec4\\(color,1\\.0\\);")
				.matcher(fused);
		if (!output.find() || output.start() <= bloomFog)
			return null;
		String post = "if(isEyeInWater==1){if(z0==1.0)color.rgb=waterFogColor;" + absorption
				+ "}else if(isEyeInWater==2){if(z1==1.0)color.rgb=fogColor*5.0;volumetricEffect.rgb*=0.0;}color=pow(color,vec3(2.2));color+=volumetricEffect.rgb;color*=GetBloomFog(lViewPos);";
		// Everything between the call and the output must equal the expected sequence after
		// compaction and literal normalization, so only spacing and number spelling may differ.
		if (!numericSyntax(fused.substring(integrated + call.length(), output.start())).equals(numericSyntax(post)))
			return null;
		Matcher bayer = Pattern.compile("\\bfloat\\s+dither\\s*=\\s*[^;{}]+;").matcher(main);
		if (!bayer.find())
			return null;
		String dither = bayer.group();
		// The dither declaration must read noisetex and be the only one; otherwise no parts are
		// returned.
		if (dither.contains("noisetex") && !bayer.find()) {
			Matcher noise = Pattern.compile("\\bdither\\s*=\\s*fract\\s*\\([^;{}]+;").matcher(main);
			if (noise.find()) {
				dither += "\n" + noise.group();
				if (noise.find())
					return null;
			}
			return new String[] { dither, absorption };
		}
		return null;
	}

	/**
	 * Handles the layout that defines GetRainbow; returns the dither statements, the text from the
	 * z1lod declaration up to the bloom fog multiplication, and a third marker element that
	 * underwaterLayerFragment tests for.
	 */
	private static String[] currentUnderwater(String source, String main, String volume) {
		if (main == null || function(source, "GetRainbow") == null)
			return null;
		if (volume != null && !compact(volume).startsWith(
						"vec4GetVolumetricLight(inoutfloatvlFactor,vec3translucentMult,floatlViewPos0,floatlViewPos1,vec3nViewPos,floatVdotL,floatVdotU,floatz0,floatz1,floatz1lod,floatdither){"))
			return null;
		Matcher z1 = Pattern.compile("\\bfloat\\s+z1lod\\s*=\\s*1\\.0[fF]?\\s*;").matcher(main);
		Matcher bloom = Pattern.compile("\\bcolor\\s*\\*=\\s*GetBloomFog\\s*\\(\\s*lViewPos\\s*\\)\\s*;")
				.matcher(main);
		if (!z1.find() || !bloom.find() || bloom.start() <= z1.end())
			return null;
		String post = main.substring(z1.start(), bloom.start());
		if (z1.find() || bloom.find())
			return null;
		String compact = compact(post);
		if (!compact.contains(
						"color+=GetRainbow(translucentMult,nViewPos,z0,z1,lViewPos,lViewPos1,VdotL,VdotU,dither);")
				|| !compact.contains("vec4rainData=texelFetch(colortex12,texelCoord,0);")
				|| !compact.contains("if(rainDistance<lViewPos1)")
				|| !compact.contains("color=pow(color,vec3(2.2));")
				|| !compact.contains("if(isEyeInWater==1){if(z0==1.0)color.rgb=waterFogColor;"))
			return null;
		String call = "volumetricEffect=GetVolumetricLight(vlFactorM,translucentMult,lViewPos,lViewPos1,nViewPos,VdotL,VdotU,z0,z1,z1lod,dither);";
		// With GetVolumetricLight defined, post must contain its call and end with the
		// volumetricEffect addition; without it, post must not call it.
		if (volume != null && (!compact.contains(call) || !compact.endsWith("color+=volumetricEffect.rgb;"))
				|| volume == null && compact.contains("GetVolumetricLight("))
			return null;
		// post is rejected if it samples colortex0 or either depth texture, mentions dhDepth, or
		// contains discard.
		if (Pattern.compile("(?:texture\\w*|texelFetch)\\s*\\(\\s*(?:colortex0|depthtex[01])\\b").matcher(post).find()
				|| post.contains("dhDepth") || post.contains("discard"))
			return null;
		Matcher bayer = Pattern.compile("\\bfloat\\s+dither\\s*=\\s*[^;{}]+;").matcher(main);
		if (!bayer.find())
			return null;
		String dither = bayer.group();
		if (dither.contains("noisetex") && !bayer.find()) {
			Matcher noise = Pattern.compile("\\bdither\\s*=\\s*fract\\s*\\([^;{}]+;").matcher(main);
			if (noise.find()) {
				dither += "\n" + noise.group();
				if (noise.find())
					return null;
			}
			return new String[] { dither, post, "current" };
		}
		return null;
	}

	/**
	 * Concatenates GetBloomFog, GetCaveFactor and the five single bloom constants, then normalizes
	 * numbers, so two passes match when they differ only in spacing or literal spelling; any
	 * missing or duplicated constant gives null.
	 */
	private static String bloomEncoding(String fragment) {
		if (!effective(fragment))
			return null;
		String source = clean(fragment);
		String bloom = function(source, "GetBloomFog");
		String cave = function(source, "GetCaveFactor");
		if (bloom == null || cave == null)
			return null;
		StringBuilder signature = new StringBuilder(bloom).append(cave);
		for (String name : new String[] { "rainBloomAdd", "nightBloomAdd", "caveBloomAdd", "waterBloomAdd",
				"oceanAltitude" }) {
			Matcher constant = Pattern.compile("\\bconst\\s+float\\s+" + name + "\\s*=\\s*[^;{}]+;")
					.matcher(source);
			if (!constant.find())
				return null;
			signature.append(constant.group());
			if (constant.find())
				return null;
		}
		return numericSyntax(signature.toString());
	}

	/**
	 * Adds a check to the encoding signature: main must divide by GetBloomFog exactly once, before
	 * DoBloom, which must come before DoCompTonemap.
	 */
	private static String bloomDecoding(String fragment) {
		String encoding = bloomEncoding(fragment);
		if (encoding == null)
			return null;
		String main = function(clean(fragment), "main");
		if (main == null)
			return null;
		String compact = compact(main);
		if (!Pattern.compile("floatz0=texture(?:2D)?\\(depthtex0,texCoord\\)\\.r;").matcher(compact).find()
				|| !compact.contains(
						"vec4screenPos=vec4(texCoord,z0,1.0);vec4viewPos=gbufferProjectionInverse*(screenPos*2.0-1.0);viewPos/=viewPos.w;floatlViewPos=length(viewPos.xyz);"))
			return null;
		int inverseFog = compact.indexOf("color/=GetBloomFog(lViewPos);");
		int bloom = compact.indexOf("DoBloom(color,texCoord,dither,lViewPos);");
		int tonemap = compact.indexOf("DoCompTonemap(color);");
		if (inverseFog < 0 || bloom <= inverseFog || tonemap <= bloom
				|| compact.indexOf("color/=GetBloomFog(lViewPos);", inverseFog + 1) >= 0)
			return null;
		return encoding;
	}

	/**
	 * Returns the sampler of the single vec3 color = texture(X, texCoord).rgb read in a bloom
	 * decoding pass; a second such read gives null.
	 */
	private static String correctionSampler(String fragment) {
		if (bloomDecoding(fragment) == null)
			return null;
		Matcher sample = Pattern.compile(
				"vec3color=texture(?:2D)?\\((\\w+),texCoord\\)\\.rgb;")
				.matcher(compact(function(clean(fragment), "main")));
		if (!sample.find())
			return null;
		String sampler = sample.group(1);
		return sample.find() ? null : sampler;
	}

	/**
	 * main must be nothing but one texelFetch of colour and one write of it; for example void
	 * main(){vec3 color = texelFetch(colortex1, texelCoord, 0).rgb; gl_FragData[0] = vec4(color,
	 * 1.0);} yields colortex1.
	 */
	private static String copySampler(String fragment) {
		if (!effective(fragment))
			return null;
		String main = function(clean(fragment), "main");
		if (main == null)
			return null;
		Matcher copy = Pattern.compile(
				"voidmain\\((?:void)?\\)\\{vec3color=texelFetch\\((\\w+),texelCoord,0\\)\\.rgb;"
						+ "(?:gl_FragData\\[0]|iris_FragData0)=vec4\\(color,1\\.0\\);}")
				.matcher(compact(main));
		return copy.matches() ? copy.group(1) : null;
	}

	/**
	 * Accepts a pass with one draw-buffer directive, a BloomTile function, accumulation into blur,
	 * and a single output write of vec4(blur, 1.0).
	 */
	private static boolean bloomOnly(String fragment) {
		if (!effective(fragment))
			return false;
		Matcher buffers = Pattern.compile(
				"/\\*[ \\t]*(?:DRAWBUFFERS|RENDERTARGETS)[ \\t]*:[ \\t]*([0-9, \\t]+)[ \\t]*\\*/")
				.matcher(fragment);
		// The single directive must list exactly buffer 3.
		if (!buffers.find() || !buffers.group(1).strip().equals("3") || buffers.find())
			return false;
		String source = clean(fragment);
		String main = function(source, "main");
		if (main == null || function(source, "BloomTile") == null)
			return false;
		String compact = compact(main);
		if (!compact.contains("blur+=BloomTile(")
				|| !Pattern.compile("(?:gl_FragData\\[0]|iris_FragData0)=vec4\\(blur,1\\.0\\);")
						.matcher(compact).find())
			return false;
		// Any second output assignment, to any index, rejects the pass.
		Matcher output = Pattern.compile(
				"(?:gl_FragData\\[[^]]+]|iris_FragData\\d+)\\s*=")
				.matcher(compact);
		return output.find() && !output.find();
	}

	/**
	 * Compacts the text and rewrites each standalone number through Double.toString; compact(a * 2
	 * + 0.50f) gives a*2+0.50, then 2 becomes 2.0 and 0.50 becomes 0.5, so the result is
	 * a*2.0+0.5. Digits inside names such as colortex12 are left alone.
	 */
	private static String numericSyntax(String source) {
		Matcher number = Pattern.compile(
				"(?<![A-Za-z_0-9.])(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?(?![A-Za-z_0-9.])")
				.matcher(compact(source));
		StringBuilder result = new StringBuilder();
		while (number.find())
			number.appendReplacement(result, Double.toString(Double.parseDouble(number.group())));
		return number.appendTail(result).toString();
	}

	/**
	 * True when the source declares int moonPhase exactly once and main writes colour and
	 * waterRefColor to the two outputs once, after the water reflection encode.
	 */
	private static boolean moonPhaseSource(String fragment) {
		if (!effective(fragment))
			return false;
		String source = clean(fragment);
		String main = function(source, "main");
		if (main == null)
			return false;
		Matcher uniform = Pattern.compile("\\buniform\\s+int\\s+moonPhase\\s*;").matcher(source);
		if (!uniform.find() || uniform.find())
			return false;
		String compact = compact(main);
		int water = compact.indexOf("waterRefColor=sqrt(waterRefColor)*0.5;");
		if (water < 0)
			return false;
		Matcher output = Pattern.compile(
				"(?:gl_FragData\\[0]|iris_FragData0)=vec4\\(color\\.rgb,1\\.0\\);"
						+ "(?:gl_FragData\\[1]|iris_FragData1)=vec4\\(waterRefColor,cloudLinearDepth\\);")
				.matcher(compact);
		return output.find() && output.start() > water && !output.find();
	}

	/**
	 * Rejects null, sources over 1048576 characters, and any line starting with #if, #else, #elif,
	 * #endif, #include or #define, because the text checks cannot evaluate preprocessor branches.
	 */
	private static boolean effective(String source) {
		return source != null && source.length() <= 1048576
				&& !Pattern.compile("(?m)^\\s*#(?:if|else|elif|endif|include|define)\\b").matcher(source).find();
	}

	private static String clean(String source) {
		return COMMENTS.matcher(source).replaceAll(" ");
	}

	/**
	 * Strips f suffixes from decimal or exponent literals, then all whitespace; vec3( 2.2f )
	 * becomes vec3(2.2), while 1f keeps its suffix.
	 */
	private static String compact(String source) {
		return source.replaceAll("\\b((?:\\d+\\.\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?|\\d+[eE][+-]?\\d+)[fF]\\b", "$1")
				.replaceAll("\\s+", "");
	}

	/**
	 * Returns the full text of a void, float or vec2-4 definition with a paren-free parameter
	 * list, matching braces from the opening one; it returns null when the name is not found,
	 * braces never balance, or a second definition of the same name exists.
	 */
	private static String function(String source, String name) {
		Matcher matcher = Pattern.compile(
				"\\b(?:void|float|vec[234])\\s+" + Pattern.quote(name) + "\\s*\\([^()]*\\)\\s*\\{")
				.matcher(source);
		if (!matcher.find())
			return null;
		int start = matcher.start();
		int end = matcher.end();
		int depth = 1;
		while (end < source.length() && depth != 0) {
			char character = source.charAt(end);
			if (character == '{')
				depth++;
			else if (character == '}')
				depth--;
			end++;
		}
		return depth != 0 || matcher.find() ? null : source.substring(start, end);
	}

	/**
	 * Returns the text strictly between the markers, or null when the begin marker is missing, the
	 * end is missing or precedes it, or either marker appears twice.
	 */
	private static String marked(String source, String begin, String end) {
		int first = source.indexOf(begin);
		int last = source.indexOf(end);
		return first < 0 || last <= first || source.indexOf(begin, first + 1) >= 0
				|| source.indexOf(end, last + 1) >= 0 ? null
				: source.substring(first + begin.length(), last);
	}

	/**
	 * Precondition: both markers are present; callers check with marked first.
	 */
	private static String replaceMarked(String source, String begin, String end, String replacement) {
		return source.substring(0, source.indexOf(begin)) + replacement
				+ source.substring(source.indexOf(end) + end.length());
	}
}
