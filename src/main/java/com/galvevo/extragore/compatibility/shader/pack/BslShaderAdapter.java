/*
 * Recognises one shader pack's GLSL by matching exact source shapes, then rewrites its particle
 * fragments so the pack's own lighting, fog and underwater blend wrap the marked sections of a
 * fallback fragment. configure scans the deferred1, composite and particle programs and stores the
 * fog dispatcher, the scene flag and the water snippets. observeComposite then picks a linked
 * program to supply fog uniforms. Only after both succeed do sceneColorExponent, nativeUnderwater,
 * atmosphereOutput and particleFragment change their results. Parsing is purely textual: comments
 * are stripped, functions are found by brace counting, and any mismatch yields null, -1 or the
 * fallback unchanged.
 */
package com.galvevo.extragore.compatibility.shader.pack;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instance state is rebuilt by each configure call, so one adapter can be reconfigured when
 * the pack's sources change.
 */
public final class BslShaderAdapter implements ShaderAdapter {
	/**
	 * The fallback fragment must contain each begin/end pair exactly once, ordered lighting, then
	 * water, then fog.
	 */
	private static final String FOG_BEGIN = "/* EXTRAGORE_FOG_BEGIN */";
	private static final String FOG_END = "/* EXTRAGORE_FOG_END */";
	private static final String LIGHTING_BEGIN = "/* EXTRAGORE_LIGHTING_BEGIN */";
	private static final String LIGHTING_END = "/* EXTRAGORE_LIGHTING_END */";
	private static final String WATER_BEGIN = "/* EXTRAGORE_WATER_BEGIN */";
	private static final String WATER_END = "/* EXTRAGORE_WATER_END */";
	/**
	 * Prepended to every renamed identifier; a native fragment that already contains it is
	 * returned as the fallback rather than rewritten twice.
	 */
	private static final String PREFIX = "extragore_bsl_";
	/**
	 * True only when the deferred Fog dispatcher was accepted and the composite writes scene
	 * colour to a recognised output slot.
	 */
	private boolean nativeScene;
	private String underwaterSource;
	private String underwaterBlend;
	private boolean underwater;
	private String deferredFog;
	private boolean deferredFogKnown;
	private boolean deferredFogEnabled;
	/**
	 * Id of the program chosen by observeComposite; 0 means none has been accepted yet.
	 */
	private int fogUniformSource;
	/**
	 * Ids already inspected by observeComposite, capped at 128 entries.
	 */
	private final Set<Integer> observedFogPrograms = new HashSet<>();
	/**
	 * Comments are replaced with a space rather than removed, so tokens on either side stay
	 * separate; DOTALL lets block comments span lines.
	 */
	private static final Pattern COMMENTS = Pattern.compile(
			"/\\*.*?\\*/|//[^\\r\\n]*", Pattern.DOTALL);
	/**
	 * Captures the sampler of the scene fetch, e.g. "vec3 color = texture2DLod(colortex1,
	 * newTexCoord, 0.0).rgb;" yields colortex1.
	 */
	private static final Pattern SCENE = Pattern.compile(
			"\\bvec3\\s+color\\s*=\\s*texture(?:2D)?Lod\\s*\\(\\s*(\\w+)\\s*,\\s*"
					+ "newTexCoord\\s*,\\s*0(?:\\.0+)?[fF]?\\s*\\)\\s*\\.rgb\\s*;");
	private static final Pattern RESOLVE = Pattern.compile(
			"\\bprev\\s*=\\s*TemporalAA\\s*\\(\\s*color\\s*,\\s*prev\\s*\\.r\\s*\\)\\s*;");
	/**
	 * Literal zero and one in GLSL spellings such as 0, 0.0, 1.00f or 1F.
	 */
	private static final String ZERO = "0(?:\\.0+)?[fF]?";
	private static final String ONE = "1(?:\\.0+)?[fF]?";

	@Override
	public String id() {
		return "bsl";
	}

	@Override
	public boolean matches(ShaderSources sources) {
		// All five checks must hold: lighting in the water and particle programs, and the
		// deferred1 cloud and reflection outputs to slots 0 and 1.
		return sources.fragmentTokens("gbuffers_water", "GetLighting")
				&& sources.particleTokens("GetLighting", "ToWorld", "lmCoord")
				&& sources.fragmentTokens("deferred1", "cloudViewLength", "reflectionColor")
				&& sources.fragmentPattern("deferred1",
						"gl_FragData\\s*\\[\\s*0\\s*]\\s*=\\s*color\\s*;")
				&& sources.fragmentPattern("deferred1",
						"gl_FragData\\s*\\[\\s*1\\s*]\\s*=\\s*vec4\\s*\\(\\s*cloudViewLength\\s*,");
	}

	@Override
	public ShaderAdapter.WaterComposition waterComposition() {
		return ShaderAdapter.WaterComposition.NATIVE_SCENE;
	}

	@Override
	public boolean captureDeferredShadows() {
		return false;
	}

	@Override
	public void configure(ShaderSources sources) {
		// State is cleared first, so every early return below leaves the adapter disabled:
		// exponent 0, outputs -1 and no underwater support.
		nativeScene = false;
		underwater = false;
		underwaterBlend = null;
		underwaterSource = null;
		deferredFog = null;
		deferredFogEnabled = false;
		deferredFogKnown = false;
		fogUniformSource = 0;
		observedFogPrograms.clear();
		if (sources == null) {
			return;
		}
		String deferred = null;
		for (ShaderSources.Program program : sources.programs()) {
			if (program.name().equals("deferred1")) {
				// A second deferred1 program makes the choice ambiguous, so configuration stops
				// here.
				if (deferred != null) {
					return;
				}
				deferred = program.fragment();
			}
		}
		if (deferred == null || !effective(deferred)) {
			return;
		}
		String main = function(deferred, "main", "void", "(?:void)?");
		String dispatcher = function(deferred, "Fog", "void",
				"inout\\s+vec3\\s+color\\s*,\\s*vec3\\s+viewPos");
		// If deferred main calls Fog at all, the call must be the exact Fog(color.rgb, viewPos)
		// form.
		if (main == null || dispatcher == null || !validDispatcher(dispatcher)
				|| !deferred.contains("cloudViewLength")
				|| !deferred.contains("reflectionColor")
				|| call(main, "Fog") && !nativeSceneFog(main)) {
			return;
		}
		// The deferred pass's Fog dispatcher is reused for particles that do not declare their own.
		deferredFogKnown = true;
		// Records whether the deferred pass actually fogs scene colour; particle shaders without
		// their own Fog call inherit this choice.
		deferredFogEnabled = nativeSceneFog(main);
		deferredFog = dispatcher;
		String composite = null;
		for (ShaderSources.Program program : sources.programs()) {
			if (program.name().equals("composite")) {
				if (composite != null) {
					return;
				}
				composite = program.fragment();
			}
		}
		// A null composite gives -1 from atmosphereColorOutput, so a pack without a composite
		// program never enables the native scene.
		nativeScene = deferredFogKnown && atmosphereColorOutput(composite) >= 0;
		if (!nativeScene) {
			return;
		}
		// Element 0 holds the prefixed declarations and GetWaterFog helper; element 1 holds the
		// underwater blend statements.
		String[] water = waterSource(composite);
		if (water == null) {
			return;
		}
		underwaterSource = water[0];
		underwaterBlend = water[1];
		boolean found = false;
		boolean supported = true;
		for (ShaderSources.Program program : sources.programs()) {
			// Matches gbuffers_particles, gbuffers_particles_trans, gbuffers_textured and
			// gbuffers_textured_lit; blank fragments are skipped.
			if (program.name().matches("gbuffers_(?:particles(?:_trans)?|textured(?:_lit)?)")) {
				String particle = program.fragment();
				if (particle == null || particle.isBlank()) {
					continue;
				}
				found = true;
				supported &= effective(particle) && lightingSource(particle) != null
						&& waterDependencies(particle, underwaterSource);
			}
		}
		// Underwater support needs at least one non-blank particle fragment, and every such
		// fragment must pass all checks.
		underwater = found && supported;
	}

	@Override
	public void observeComposite(int program, String fragment) {
		// Each program is inspected at most once, and only a bounded number of them.
		if (program <= 0 || fogUniformSource != 0 || !deferredFogKnown || fragment == null
				|| observedFogPrograms.contains(program) || observedFogPrograms.size() >= 128) {
			return;
		}
		observedFogPrograms.add(program);
		if (!effective(fragment)) {
			return;
		}
		// Comments are stripped so commented-out code cannot satisfy or defeat the matches below.
		String source = COMMENTS.matcher(fragment).replaceAll(" ");
		String main = function(source, "main", "void", "(?:void)?");
		String dispatcher = function(source, "Fog", "void",
				"inout\\s+vec3\\s+color\\s*,\\s*vec3\\s+viewPos");
		// A program qualifies only if its fog usage matches the deferred pass; when fog is enabled
		// it also needs an acceptable dispatcher.
		if (main != null && nativeSceneFog(main) == deferredFogEnabled
				&& (!deferredFogEnabled || dispatcher != null && validDispatcher(dispatcher))
				&& source.contains("cloudViewLength") && source.contains("reflectionColor")) {
			fogUniformSource = program;
		}
	}

	@Override
	public int fogUniformSource() {
		return fogUniformSource;
	}

	@Override
	public int sceneColorExponent() {
		// Returns 1 only when both the native scene was configured and a fog uniform source was
		// observed.
		return nativeScene && fogUniformSource != 0 ? 1 : 0;
	}

	@Override
	public boolean nativeUnderwater() {
		return underwater && sceneColorExponent() == 1;
	}

	@Override
	public void particleFragmentFailed() {
		underwater = false;
	}

	@Override
	public int atmosphereOutput(String fragment) {
		return sceneColorExponent() == 1 ? atmosphereColorOutput(fragment) : -1;
	}

	@Override
	public void forgetProgram(int program) {
		// Dropping the id lets a reused program number be inspected again; a forgotten uniform
		// source drops the exponent back to 0.
		observedFogPrograms.remove(program);
		if (fogUniformSource == program) {
			fogUniformSource = 0;
		}
	}

	@Override
	public String particleFragment(String nativeFragment, String fallback) {
		// Any precondition failure returns the fallback untouched, which is always a usable
		// fragment.
		if (sceneColorExponent() != 1 || nativeFragment == null || fallback == null
				|| !effective(nativeFragment) || nativeFragment.contains(PREFIX)) {
			return fallback;
		}
		String originalFog = marked(fallback, FOG_BEGIN, FOG_END);
		String originalLighting = marked(fallback, LIGHTING_BEGIN, LIGHTING_END);
		String originalWater = marked(fallback, WATER_BEGIN, WATER_END);
		// Also enforces marker order: the lighting block must end before the water block, and the
		// water block must end before the fog block.
		if (originalFog == null || originalLighting == null || originalWater == null
				|| fallback.indexOf(LIGHTING_END) >= fallback.indexOf(WATER_BEGIN)
				|| fallback.indexOf(WATER_END) >= fallback.indexOf(FOG_BEGIN)) {
			return fallback;
		}
		String source = COMMENTS.matcher(nativeFragment).replaceAll(" ");
		String main = function(source, "main", "void", "(?:void)?");
		String dispatcher = function(source, "Fog", "void",
				"inout\\s+vec3\\s+color\\s*,\\s*vec3\\s+viewPos");
		String[] lighting = lightingSource(source);
		if (main == null || lighting == null) {
			return fallback;
		}
		// Fog is counted as enabled only if main uses the exact Fog(albedo.rgb, viewPos) call.
		boolean enabled = call(main, "Fog");
		if (enabled && !Pattern.compile("\\bFog\\s*\\(\\s*albedo\\.rgb\\s*,\\s*viewPos\\s*\\)")
				.matcher(main).find()) {
			return fallback;
		}
		if (!enabled) {
			// A particle shader without Fog inherits the deferred pass's setting; if that setting
			// fogs but no uniform source exists yet, the rewrite is abandoned.
			if (!deferredFogKnown || deferredFogEnabled && fogUniformSource == 0) {
				return fallback;
			}
			enabled = deferredFogEnabled;
			// Borrow the deferred pass's dispatcher when the particle shader has none.
			if (dispatcher == null) {
				dispatcher = deferredFog;
				source += "\n" + dispatcher + "\n";
			}
		}
		if (enabled && (dispatcher == null || !validDispatcher(dispatcher))) {
			return fallback;
		}
		// With fog enabled, each standard helper must be defined exactly once, because function
		// returns null both when a helper is missing and when it is duplicated.
		for (String name : new String[]{"NormalFog", "DenseFog", "BlindFog"}) {
			String helper = function(source, name, "void",
					"inout\\s+vec3\\s+color\\s*,\\s*vec3\\s+viewPos");
			if (enabled && helper == null) {
				return fallback;
			}
		}
		// The fallback supplies the entry point, so the native main is renamed out of the way.
		source = source.replace(
				main, main.replaceFirst("\\bmain\\b", PREFIX + "unused_main"));
		// Native outputs become plain globals; only the fallback's outputs remain.
		source = source.replaceAll(
				"(?m)(?:layout\\s*\\([^;{}]*\\)\\s*)?\\bout\\s+(vec[234]|float|int)\\s+"
						+ "([A-Za-z_]\\w*(?:\\s*\\[[^;]+])?)\\s*;", "$1 $2;");
		// Requires the water snippet's globals to be declared in this shader too, since the
		// snippet is appended to it.
		boolean water = nativeUnderwater() && waterDependencies(source, underwaterSource);
		source += "\n" + lighting[0] + "\n" + (water ? underwaterSource : "");
		String nativeMaterial = PREFIX + "native_material";
		// For example, with fog and water the gate becomes "(isEyeInWater == 0 &&
		// BloodWaterDensity <= 0.0) || isEyeInWater == 1".
		String gate = (enabled || water ? "isEyeInWater == 0 && " : "")
				+ "BloodWaterDensity <= 0.0";
		if (water) {
			gate = "(" + gate + ") || isEyeInWater == 1";
		}
		// Template arguments in order: the material flag name, the gate, the flag name again, the
		// captured lightmap assignments, the prefix and the fallback's lighting block.
		String light = ShaderAssets.source("compatibility/pack/bsl/material_lighting.glsl")
				.formatted(nativeMaterial, gate, nativeMaterial, lighting[1], PREFIX, originalLighting);
		// Native-material fragments get the pack's Fog and then the underwater blend; all others
		// keep the fallback's own fog code.
		String fog = "if (" + nativeMaterial + ") {\n"
				+ (enabled ? "if (BloodApplyFog != 0) Fog(color.rgb, BloodViewPosition);\n" : "")
				+ (water ? "if (isEyeInWater == 1) {\n" + underwaterBlend + "\n}\n" : "")
				+ "} else {\n" + originalFog + "\n}\n";
		// Markers are known to be unique from the checks above, so each replaceMarked swaps
		// exactly one block.
		String own = replaceMarked(fallback, LIGHTING_BEGIN, LIGHTING_END, light);
		own = replaceMarked(own, WATER_BEGIN, WATER_END,
				"if (!" + nativeMaterial + ") {\n" + originalWater + "\n}\n");
		own = replaceMarked(own, FOG_BEGIN, FOG_END, fog);
		// The native source already carries the version directive.
		own = own.replaceFirst("(?m)^\\s*#version[^\\r\\n]*", "");
		// Native declarations and functions come first so the fallback's main can call them.
		return source + "\n" + own;
	}

	/**
	 * Returns the text between the markers, or null if either marker is missing, out of order or
	 * repeated.
	 */
	private static String marked(String source, String begin, String end) {
		int from = source.indexOf(begin);
		int to = source.indexOf(end);
		if (from < 0 || to <= from || source.indexOf(begin, from + 1) >= 0
				|| source.indexOf(end, to + 1) >= 0) {
			return null;
		}
		return source.substring(from + begin.length(), to);
	}

	/**
	 * Assumes both markers are present; callers check this with marked first.
	 */
	private static String replaceMarked(String source, String begin, String end,
			String replacement) {
		return source.substring(0, source.indexOf(begin)) + replacement
				+ source.substring(source.indexOf(end) + end.length());
	}

	/**
	 * Returns the GetLighting function renamed and given an extra visibility parameter, plus the
	 * lightmap statements from main. main must follow this order: lightmap clamp, worldPos =
	 * ToWorld, only lightmap assignments, gamma decode, NoL = 1, then a single GetLighting call.
	 */
	private static String[] lightingSource(String fragment) {
		if (fragment == null || !effective(fragment)) {
			return null;
		}
		String source = COMMENTS.matcher(fragment).replaceAll(" ");
		String main = function(source, "main", "void", "(?:void)?");
		String lighting = function(source, "GetLighting", "void",
				"inout\\s+vec3\\s+albedo\\s*,\\s*out\\s+vec3\\s+shadow\\s*,"
						+ "\\s*vec3\\s+viewPos\\s*,\\s*vec3\\s+worldPos\\s*,"
						+ "\\s*vec3\\s+normal\\s*,\\s*vec2\\s+lightmap\\s*,"
						+ "\\s*float\\s+smoothLighting\\s*,\\s*float\\s+NoL\\s*,"
						+ "\\s*float\\s+vanillaDiffuse\\s*,\\s*float\\s+parallaxShadow\\s*,"
						+ "\\s*float\\s+emission\\s*,\\s*float\\s+subsurface\\s*,"
						+ "\\s*float\\s+basicSubsurface");
		if (main == null || lighting == null) {
			return null;
		}
		// A shadow-mapped body computes fullShadow from shadow times NoL; otherwise GetShadow must
		// be a simple analytic function.
		boolean mappedShadow = Pattern.compile(
				"\\bvec3\\s+fullShadow\\s*=\\s*max\\s*\\(\\s*shadow\\s*\\*\\s*NoL\\s*,"
						+ "\\s*vec3\\s*\\(\\s*" + ZERO + "\\s*\\)\\s*\\)\\s*;")
				.matcher(lighting).find();
		if (!mappedShadow) {
			String analytic = function(source, "GetShadow", "vec3", "vec3\\s+worldPos\\s*,"
					+ "\\s*vec3\\s+normal\\s*,\\s*float\\s+NoL\\s*,"
					+ "\\s*float\\s+subsurface\\s*,\\s*float\\s+skylight");
			// Without shadow maps only the skylight-only or constant GetShadow bodies are accepted.
			if (analytic == null || !body(analytic).replaceAll("\\s+", "").matches(
					"floatskylightShadow=smoothstep\\([0-9.]+[fF]?,1(?:\\.0+)?[fF]?,skylight\\);"
							+ "skylightShadow\\*=skylightShadow;returnvec3\\(skylightShadow\\);|"
							+ "returnvec3\\(1(?:\\.0+)?[fF]?\\);")) {
				return null;
			}
		}
		// main must call GetLighting exactly once with these arguments.
		String args = "albedo\\.rgb\\s*,\\s*shadow\\s*,\\s*viewPos\\s*,\\s*worldPos\\s*,"
				+ "\\s*normal\\s*,\\s*lightmap\\s*,\\s*" + ONE + "\\s*,\\s*NoL\\s*,"
				+ "\\s*" + ONE + "\\s*,\\s*" + ONE + "\\s*,"
				+ "\\s*" + ZERO + "\\s*,\\s*" + ZERO + "\\s*,\\s*" + ZERO;
		Matcher invocation = Pattern.compile(
				"\\bGetLighting\\s*\\(\\s*" + args + "\\s*\\)\\s*;").matcher(main);
		if (!invocation.find()) {
			return null;
		}
		int lightingStart = invocation.start();
		if (invocation.find()) {
			return null;
		}
		Matcher gamma = Pattern.compile(
				"\\balbedo\\.rgb\\s*=\\s*pow\\s*\\(\\s*albedo\\.rgb\\s*,"
						+ "\\s*vec3\\s*\\(\\s*2\\.2[fF]?\\s*\\)\\s*\\)\\s*;").matcher(main);
		// The gamma decode must finish before the GetLighting call starts.
		if (!gamma.find() || gamma.end() > lightingStart) {
			return null;
		}
		int gammaStart = gamma.start();
		// A second decode in main, or one inside GetLighting, would apply gamma twice, so both are
		// rejected.
		if (gamma.find()
				|| Pattern.compile("\\bpow\\s*\\(\\s*albedo(?:\\.rgb)?\\s*,"
						+ "\\s*vec3\\s*\\(\\s*2\\.2")
				.matcher(lighting).find()) {
			return null;
		}
		// Only the span between the decode and the call is searched for NoL = 1.
		if (!Pattern.compile("\\bfloat\\s+NoL\\s*=\\s*" + ONE + "\\s*;")
				.matcher(main.substring(gammaStart, lightingStart)).find()) {
			return null;
		}
		Matcher world = Pattern.compile(
				"\\bvec3\\s+worldPos\\s*=\\s*ToWorld\\s*\\(\\s*viewPos\\s*\\)\\s*;")
				.matcher(main);
		// worldPos must be computed once and before the gamma decode.
		if (!world.find() || world.end() > gammaStart) {
			return null;
		}
		int inputStart = world.end();
		if (world.find()) {
			return null;
		}
		// The lightmap clamp must appear before the worldPos line.
		if (!Pattern.compile("\\bvec2\\s+lightmap\\s*=\\s*clamp\\s*\\(\\s*lmCoord\\s*,"
				+ "\\s*vec2\\s*\\(\\s*" + ZERO + "\\s*\\)\\s*,"
				+ "\\s*vec2\\s*\\(\\s*" + ONE + "\\s*\\)\\s*\\)\\s*;")
				.matcher(main.substring(0, inputStart)).find()) {
			return null;
		}
		String inputs = main.substring(inputStart, gammaStart);
		// Between worldPos and the gamma decode only lightmap assignments are allowed.
		if (!inputs.replaceAll(
				"\\blightmap(?:\\.[xy]{1,2})?\\s*=\\s*[^;{}]+;", "").isBlank()) {
			return null;
		}
		Matcher shadow = Pattern.compile("\\bGetShadow\\s*\\(\\s*worldPos\\s*,"
				+ "\\s*normal\\s*,\\s*NoL\\s*,\\s*basicSubsurface\\s*,\\s*lightmap\\.y\\s*\\)")
				.matcher(lighting);
		// GetLighting must call GetShadow with basicSubsurface and lightmap.y; otherwise the shape
		// is not recognised.
		if (!shadow.find()) {
			return null;
		}
		// Mapped shadows are replaced by a visibility parameter passed into the renamed function.
		String replaced = mappedShadow
				? shadow.replaceAll("vec3(" + PREFIX + "visibility)") : lighting;
		// Any GetShadow call left after substitution would still sample shadow maps, so the body
		// is rejected.
		if (mappedShadow && call(replaced, "GetShadow")) {
			return null;
		}
		replaced = replaced.replaceFirst("\\bGetLighting\\b", PREFIX + "lighting");
		// The first ')' closes the parameter list because the signature has no nested parentheses,
		// so "..., float basicSubsurface)" becomes "..., float basicSubsurface, float
		// extragore_bsl_visibility)".
		int close = replaced.indexOf(')');
		replaced = replaced.substring(0, close) + ", float " + PREFIX + "visibility"
				+ replaced.substring(close);
		return new String[]{replaced, inputs};
	}

	/**
	 * Returns the prefixed water globals with GetWaterFog, plus the prefixed underwater blend, or
	 * null unless each piece occurs exactly once.
	 */
	private static String[] waterSource(String composite) {
		if (composite == null || !effective(composite)) {
			return null;
		}
		String source = COMMENTS.matcher(composite).replaceAll(" ");
		String helper = function(source, "GetWaterFog", "vec4", "vec3\\s+viewPos\\s*,\\s*vec3\\s+waterAlbedo");
		String main = function(source, "main", "void", "(?:void)?");
		if (helper == null || main == null) {
			return null;
		}
		StringBuilder declarations = new StringBuilder();
		for (String name : new String[]{"waterColorSqrt", "waterColor", "waterAlpha", "waterFogRange"}) {
			// Only declarations starting a line with a literal initialiser are taken, and each
			// declaration is copied verbatim.
			Matcher declaration = Pattern.compile(
					"(?m)^\\s*(?:const\\s+)?(?:vec4|float)\\s+" + name + "\\s*=\\s*[^;{}]+;")
					.matcher(source);
			if (!declaration.find()) {
				return null;
			}
			String text = declaration.group();
			// A second declaration would make the binding ambiguous.
			if (declaration.find()) {
				return null;
			}
			declarations.append(text).append('\n');
		}
		String vecZero = "vec3\\s*\\(\\s*" + ZERO + "\\s*\\)";
		// The whole isEyeInWater == 1 block must match statement for statement, including the
		// sqrt-space mix and the squaring re-encode.
		Matcher blend = Pattern.compile("\\bif\\s*\\(\\s*isEyeInWater\\s*==\\s*"
				+ ONE + "\\s*\\)\\s*\\{"
				+ "\\s*vec4\\s+waterFog\\s*=\\s*GetWaterFog\\s*\\(\\s*viewPos\\.xyz\\s*,\\s*"
				+ vecZero + "\\s*\\)\\s*;"
				+ "\\s*waterFog\\.a\\s*=\\s*mix\\s*\\(\\s*waterAlpha\\s*\\*\\s*0\\.5[fF]?\\s*,"
				+ "\\s*" + ONE + "\\s*,\\s*waterFog\\.a\\s*\\)\\s*;"
				+ "\\s*color\\.rgb\\s*=\\s*mix\\s*\\(\\s*sqrt\\s*\\(\\s*color\\.rgb\\s*\\)\\s*,"
				+ "\\s*sqrt\\s*\\(\\s*waterFog\\.rgb\\s*\\)\\s*,\\s*waterFog\\.a\\s*\\)\\s*;"
				+ "\\s*color\\.rgb\\s*\\*=\\s*color\\.rgb\\s*;\\s*\\}").matcher(main);
		if (!blend.find()) {
			return null;
		}
		// The blend reads the view position from BloodViewPosition instead of the composite's
		// local viewPos.
		String operations = body(blend.group())
				.replaceAll("\\bviewPos\\.xyz\\b", "BloodViewPosition");
		if (blend.find()) {
			return null;
		}
		return new String[]{
				waterNames(declarations + helper),
				waterNames(operations)
		};
	}

	/**
	 * Word boundaries keep waterColor from matching inside waterColorSqrt or inside names that
	 * were already prefixed.
	 */
	private static String waterNames(String source) {
		for (String name : new String[]{"GetWaterFog", "waterColorSqrt", "waterColor", "waterAlpha", "waterFogRange"}) {
			source = source.replaceAll("\\b" + name + "\\b", PREFIX + name);
		}
		return source;
	}

	/**
	 * isEyeInWater is always required; the other globals are required only if the water code reads
	 * them, and any read of fogColor fails outright.
	 */
	private static boolean waterDependencies(String particle, String water) {
		if (water == null) {
			return false;
		}
		if (Pattern.compile("\\bfogColor\\b").matcher(water).find()) {
			return false;
		}
		// Every global the water code reads must be declared at the particle shader's top level.
		String globals = topLevel(COMMENTS.matcher(particle).replaceAll(" "));
		for (String name : new String[]{"isEyeInWater", "blindFactor", "darknessFactor",
				"lightCol", "eBS", "shadowFade", "netherCol", "endCol", "fogColor"}) {
			if ((name.equals("isEyeInWater") || Pattern.compile("\\b" + name + "\\b")
					.matcher(water).find())
					&& !Pattern.compile("\\b(?:float|int|vec[234])\\s+(?:[A-Za-z_]\\w*\\s*,\\s*)*"
					+ name + "\\b").matcher(globals).find()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the output slot, 0 to 7, that a composite main writes its scene colour to, or -1 if
	 * main does not have the expected shape.
	 */
	private static int atmosphereColorOutput(String fragment) {
		if (fragment == null || !effective(fragment)) {
			return -1;
		}
		String source = COMMENTS.matcher(fragment).replaceAll(" ");
		String main = function(source, "main", "void", "(?:void)?");
		// main must already apply water fog itself and must not fog, tonemap or saturate the
		// colour.
		if (main == null || !call(main, "GetWaterFog") || call(main, "Fog")
				|| call(main, "BSLTonemap") || call(main, "ColorSaturation")) {
			return -1;
		}
		String body = body(main);
		String top = topLevel(body);
		// Searching only text outside nested braces keeps statements inside conditionals from
		// counting.
		Matcher scene = Pattern.compile("\\bvec4\\s+color\\s*=\\s*texture(?:2D)?\\s*\\("
				+ "\\s*\\w+\\s*,\\s*texCoord\\s*\\)\\s*;").matcher(top);
		if (!scene.find()) {
			return -1;
		}
		int sampled = scene.end();
		if (scene.find()) {
			return -1;
		}
		for (int i = 0; i < 2; i++) {
			if (!Pattern.compile("\\bfloat\\s+z" + i + "\\s*=\\s*texture(?:2D)?\\s*\\("
					+ "\\s*depthtex" + i + "\\s*,\\s*texCoord\\s*\\)\\s*\\.r\\s*;")
					.matcher(top).find()) {
				return -1;
			}
		}
		if (!Pattern.compile("\\bviewPos\\s*=\\s*gbufferProjectionInverse\\s*\\*\\s*\\(").matcher(top).find()
				|| !Pattern.compile("\\bviewPos\\s*/=\\s*viewPos\\.w\\s*;").matcher(top).find()
				|| !Pattern.compile("\\bvec4\\s+waterFog\\s*=\\s*GetWaterFog\\s*\\(\\s*viewPos\\.xyz\\s*,")
				.matcher(body).find()) {
			return -1;
		}
		Matcher reflection = Pattern.compile("\\bvec3\\s+reflectionColor\\s*=\\s*pow\\s*\\(\\s*color\\.rgb\\s*,"
				+ "\\s*vec3\\s*\\(\\s*0\\.125[fF]?\\s*\\)\\s*\\)\\s*\\*\\s*0\\.5[fF]?\\s*;").matcher(top);
		if (!reflection.find() || reflection.start() < sampled) {
			return -1;
		}
		int linearEnd = reflection.end();
		if (reflection.find()) {
			return -1;
		}
		// An optional single decode must sit between the scene sample and the reflection color.
		Matcher decode = Pattern.compile("\\bcolor\\.rgb\\s*\\*=\\s*color\\.rgb\\s*;").matcher(top);
		// At most one color.rgb *= color.rgb is allowed, and only between the sample and the
		// reflection colour.
		if (decode.find() && (decode.start() < sampled || decode.end() > linearEnd || decode.find())) {
			return -1;
		}
		// Any sqrt or pow reassignment of color would change its encoding, so it is rejected.
		if (Pattern.compile("\\bcolor(?:\\.rgb)?\\s*=\\s*(?:sqrt|pow)\\s*\\(").matcher(top).find()) {
			return -1;
		}
		// Exactly one top-level write of color to an output, after the reflection color.
		Matcher output = Pattern.compile("(?<![.\\w])(?:gl_FragData\\s*\\[\\s*(\\d+)\\s*]"
				+ "|(\\w+))\\s*=\\s*color\\s*;").matcher(top);
		if (!output.find() || output.start() < linearEnd) {
			return -1;
		}
		String index = output.group(1);
		String name = output.group(2);
		if (output.find()) {
			return -1;
		}
		// A named output takes its slot from a unique layout(location = N) declaration.
		if (index == null) {
			Matcher declaration = Pattern.compile("\\blayout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)"
					+ "\\s*out\\s+vec4\\s+" + Pattern.quote(name) + "\\s*;").matcher(source);
			if (!declaration.find()) {
				return -1;
			}
			index = declaration.group(1);
			if (declaration.find()) {
				return -1;
			}
		}
		try {
			int slot = Integer.parseInt(index);
			// Slots outside 0 to 7, or digits too long for an int, which throw
			// NumberFormatException, give -1.
			return slot >= 0 && slot < 8 ? slot : -1;
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * Blanks every character inside braces, braces included, while keeping the length so offsets
	 * match the input; for example "a{b}c" becomes "a   c".
	 */
	private static String topLevel(String body) {
		StringBuilder top = new StringBuilder(body.length());
		int depth = 0;
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c == '{') {
				depth++;
			}
			top.append(depth == 0 && c != '}' ? c : ' ');
			if (c == '}') {
				depth--;
			}
		}
		return top.toString();
	}

	/**
	 * Sources over 2^20 characters, or with conditional, include or define directives, cannot be
	 * analysed as plain text and are rejected.
	 */
	private static boolean effective(String source) {
		return source.length() <= 1048576
				&& !Pattern.compile("(?m)^\\s*#(?:if|else|elif|endif|include|define)\\b")
				.matcher(source).find();
	}

	/**
	 * Searches only the body, so the function's own signature is not counted, and \b stops
	 * NormalFog( from counting as Fog(.
	 */
	private static boolean call(String function, String name) {
		return Pattern.compile("\\b" + name + "\\s*\\(").matcher(body(function)).find();
	}

	private static boolean nativeSceneFog(String main) {
		return Pattern.compile("\\bFog\\s*\\(\\s*color\\.rgb\\s*,"
				+ "\\s*viewPos(?:\\.xyz)?\\s*\\)").matcher(body(main)).find();
	}

	private static boolean validDispatcher(String dispatcher) {
		String remaining = body(dispatcher).replaceAll(
				"\\b(?:NormalFog|DenseFog|BlindFog)\\s*\\(\\s*color\\s*,"
						+ "\\s*viewPos\\s*\\)", "");
		// Apart from the standard helper calls, the dispatcher must not touch color.
		return call(dispatcher, "NormalFog") && !Pattern.compile("\\bcolor\\b").matcher(remaining).find();
	}

	/**
	 * Expects the text from function, which ends with the closing brace.
	 */
	private static String body(String function) {
		return function.substring(function.indexOf('{') + 1, function.length() - 1);
	}

	/**
	 * Returns the full definition, from the return type to the matching closing brace, found by
	 * counting braces. It returns null if the definition is missing or unbalanced, or if a second
	 * match exists. type and parameters are regex fragments.
	 */
	private static String function(String source, String name, String type, String parameters) {
		Matcher matcher = Pattern.compile(
				"\\b" + type + "\\s+" + name + "\\s*\\(\\s*" + parameters + "\\s*\\)\\s*\\{")
				.matcher(source);
		if (!matcher.find()) {
			return null;
		}
		int start = matcher.start();
		int end = matcher.end();
		int depth = 1;
		for (; end < source.length() && depth != 0; end++) {
			char next = source.charAt(end);
			if (next == '{') {
				depth++;
			} else if (next == '}') {
				depth--;
			}
		}
		return depth == 0 && !matcher.find() ? source.substring(start, end) : null;
	}

	@Override
	public String temporalSceneSampler(String fragment) {
		// Only the size limit is checked here; preprocessor directives are not rejected in this
		// path.
		if (fragment == null || fragment.length() > 1_048_576) {
			return null;
		}
		String source = COMMENTS.matcher(fragment).replaceAll(" ");
		if (!source.contains("NeighbourhoodClipping") || !source.contains("textureCatmullRom")
				|| !source.contains("Reprojection")) {
			return null;
		}
		Matcher main = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*\\)\\s*\\{").matcher(source);
		if (!main.find()) {
			return null;
		}
		int start = main.end();
		int end = start;
		int depth = 1;
		for (; end < source.length() && depth != 0; end++) {
			char next = source.charAt(end);
			if (next == '{') {
				depth++;
			} else if (next == '}') {
				depth--;
			}
		}
		if (depth != 0 || main.find()) {
			return null;
		}
		// end is one past the closing brace, so end - 1 leaves the brace out of the body.
		String body = source.substring(start, end - 1);
		Matcher scene = SCENE.matcher(body);
		if (!scene.find()) {
			return null;
		}
		String sampler = scene.group(1);
		int sampled = scene.end();
		if (scene.find()) {
			return null;
		}
		Matcher resolve = RESOLVE.matcher(body);
		// The single TAA resolve must follow the single scene sample.
		return resolve.find() && resolve.start() >= sampled && !resolve.find() ? sampler : null;
	}
}
