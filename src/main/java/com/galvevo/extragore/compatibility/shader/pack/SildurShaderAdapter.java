/*
 * Recognises one shader pack by checking its program sources, then lifts the lighting, shadow and
 * fog code of its deferred pass into a standalone GLSL "material" library that is spliced into
 * particle fragment shaders. configure must run first: it resets all state, picks the deferred,
 * gbuffers_textured, composite, gbuffers_water and composite1 programs, and builds the late and
 * early material sources plus optional water-motion, volumetric-light and underwater-fog
 * contracts; any mismatch leaves `material` false, so every query falls back. Each frame,
 * beginFrame clears the captured GL state, and observeComposite and observeWater read texture
 * units, textures and sampler objects from live programs whose source matches the recorded
 * signatures. nativeSamplerTexture and nativeSamplerObject hand those bindings out, the rewrite
 * methods splice generated GLSL into caller sources, and particleFragmentFailed switches the
 * material off whenever a rewrite or capture cannot be proven.
 */
package com.galvevo.extragore.compatibility.shader.pack;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.ShaderSources;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadows;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Two kinds of state: fields derived from the pack sources, which configure rebuilds from scratch,
 * and per-frame GL captures (deferredProgram, textures, samplers, waterNoise), which beginFrame
 * zeroes and the observe methods fill in.
 */
public final class SildurShaderAdapter implements ShaderAdapter {
	private static final String PREFIX = "extragore_sildur_";
	/**
	 * Block comments match non-greedily across lines and line comments run to the line end;
	 * matches are replaced by a space so the tokens on either side stay apart.
	 */
	private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\\r\\n]*", Pattern.DOTALL);
	private static final String SHADOW0_UNIFORM = "uniform sampler2DShadow shadowtex0;";
	private static final String SHADOW1_UNIFORM = "uniform sampler2DShadow shadowtex1;";
	private static final String SCENE_DEPTH_UNIFORM = "uniform sampler2D depthtex0;";
	/**
	 * Names of the sampler uniforms the generated material declares; index-aligned with
	 * NATIVE_SAMPLERS, textures, samplers and requiredSamplers, and code elsewhere relies on fixed
	 * slots (0 and 1 shadow comparison, 3 shadow depth, 4 scene depth).
	 */
	private static final String[] SAMPLERS = {
		"BloodSildurShadow0", "BloodSildurShadow1", "BloodSildurShadowColor",
		"BloodSildurShadowDepth", "BloodSildurSceneDepth", "BloodSildurNoise"
	};
	/**
	 * Uniform names in the live deferred program whose bindings are copied into the matching
	 * SAMPLERS slot; shadowtex0 is listed twice because slot 3 reuses slot 0's texture with a
	 * different sampler object.
	 */
	private static final String[] NATIVE_SAMPLERS = {
		"shadowtex0", "shadowtex1", "shadowcolor0", "shadowtex0", "depthtex0", "noisetex"
	};
	/**
	 * Per GL program id, the uniform locations of NATIVE_SAMPLERS plus one extra trailing slot for
	 * noisetex; -1 marks a uniform that is absent or of the wrong type, and a program that does
	 * not match the deferred pass is cached with every slot at -1.
	 */
	private final Map<Integer, int[]> providers = new LinkedHashMap<>();
	/**
	 * Per GL program id, the noisetex location for a water program whose fragment matched the
	 * proven water motion, or -1 for a rejected program, so the attached shader source is read
	 * only once per program.
	 */
	private final Map<Integer, Integer> waterProviders = new LinkedHashMap<>();
	private final int[] textures = new int[SAMPLERS.length];
	private final int[] samplers = new int[SAMPLERS.length];
	private boolean material;
	private String materialSource;
	private String earlyMaterialSource;
	private String deferredSignature;
	private String deferredEntry;
	private String earlyPosition;
	private final Set<String> sceneSignatures = new LinkedHashSet<>();
	/**
	 * Which SAMPLERS the generated late material actually declares; only these are looked up,
	 * captured and reported by nativeSamplerNames.
	 */
	private final boolean[] requiredSamplers = new boolean[SAMPLERS.length];
	private boolean unfilteredUnderwater;
	/**
	 * Non-zero only after observeComposite captured every required binding this frame; most
	 * outputs treat 0 as "native scene unavailable".
	 */
	private int deferredProgram;
	private int waterNoise;
	private int waterNoiseSampler;
	/**
	 * Set after the first successful composite capture, so a later noise failure disables the
	 * whole material instead of only dropping water motion.
	 */
	private boolean motionObserved;
	private SildurWaterMotion.Motion waterMotion;
	private SildurCompositeWater.Contract compositeWater;
	private SildurVolume volume;

	@Override public String id() { return "sildur"; }

	@Override
	public boolean matches(ShaderSources sources) {
		return sources.fragmentTokens("gbuffers_water", "funWaterWaves", "funWaterBump", "albedo")
				&& sources.fragmentTokens("deferred", "funPanoramaSky", "utilDecode", "albedo")
				&& sources.particleTokens("lightmap_mat", "utilEncode")
				&& sources.fragmentPattern("deferred", "gl_FragData\\s*\\[\\s*0\\s*]\\s*=\\s*albedo\\s*;")
				&& sources.fragmentPattern("deferred", "gl_FragData\\s*\\[\\s*1\\s*]\\s*=\\s*vec4\\s*\\(\\s*funPanoramaSky\\s*\\(");
	}

	@Override public ShaderAdapter.WaterComposition waterComposition() {
		return ShaderAdapter.WaterComposition.NATIVE_SCENE;
	}

	@Override public boolean captureDeferredShadows() {
		// Deferred shadows are skipped only when the material is built and ShaderLayer reports the
		// native scene as ready; in every other case they are still captured.
		return !material || !ShaderLayer.nativeSceneReady();
	}

	@Override
	public void configure(ShaderSources sources) {
		// Everything is reset before parsing, so any early return below leaves a disabled adapter
		// with no state left over from a previous configuration.
		material = false;
		earlyPosition = null;
		deferredEntry = null;
		deferredSignature = null;
		earlyMaterialSource = null;
		materialSource = null;
		sceneSignatures.clear();
		Arrays.fill(requiredSamplers, false);
		unfilteredUnderwater = false;
		waterMotion = null;
		compositeWater = null;
		volume = null;
		motionObserved = false;
		providers.clear();
		waterProviders.clear();
		// Also clears the captured GL bindings, which belong to programs of the previous source
		// set.
		beginFrame();
		// A null source set leaves the adapter disabled.
		if (sources == null) return;
		ShaderSources.Program deferred = null, particle = null, scene = null, water = null, atmosphere = null;
		for (var program : sources.programs()) {
			if (program.name().equals("deferred")) {
				// A second program with the same name makes the choice ambiguous, so configuration
				// stops with `material` still false; the same holds for the four names below.
				if (deferred != null) return;
				deferred = program;
			}
			if (program.name().equals("gbuffers_textured")) {
				if (particle != null) return;
				particle = program;
			}
			if (program.name().equals("composite")) {
				if (scene != null) return;
				scene = program;
			}
			if (program.name().equals("gbuffers_water")) {
				if (water != null) return;
				water = program;
			}
			if (program.name().equals("composite1")) {
				if (atmosphere != null) return;
				atmosphere = program;
			}
		}
		// gbuffers_water and composite1 are optional, but deferred, gbuffers_textured and
		// composite are required and the particle fragment must have the shape particle() checks.
		if (deferred == null || particle == null || scene == null || !particle(particle.fragment())) return;
		// Records a tagged signature for each composite* or final program that samples colortex4
		// in a recognised way; temporalSceneSampler later matches fragments against this set.
		for (var program : sources.programs()) {
			if (!program.name().startsWith("composite") && !program.name().equals("final")) continue;
			String consumer = scene(program.fragment());
			if (consumer != null) sceneSignatures.add(consumer);
		}
		if (sceneSignatures.isEmpty()) return;
		// The single initializer of `vec3 fragpos0` in the deferred main; unique returns null when
		// it is missing or assigned twice.
		earlyPosition = unique(function(clean(deferred.fragment()), "main"),
				"\\bvec3\\s+fragpos0\\s*=\\s*([^;]+);");
		if (earlyPosition == null) return;
		// Deferred-pass inputs are swapped for the drawing fragment's own built-ins so the
		// expression can run inside a forward particle shader; for example `texcoord` becomes
		// `(gl_FragCoord.xy/vec2(viewWidth,viewHeight))` and `depth0` becomes `gl_FragCoord.z`.
		earlyPosition = earlyPosition.replaceAll(
				"texture2D\\s*\\(\\s*depthtex0\\s*,\\s*gl_FragCoord\\.xy\\s*\\*\\s*texelSize\\s*\\)\\.x", "gl_FragCoord.z")
			.replaceAll("\\bdepth0\\b", "gl_FragCoord.z")
			.replaceAll("\\btexcoord\\b", "(gl_FragCoord.xy/vec2(viewWidth,viewHeight))");
		// A remaining depth-texture read could not be rewritten to gl_FragCoord, so the position
		// cannot be rebuilt in a particle shader.
		if (earlyPosition.contains("depthtex")) return;
		var generated = material(deferred.vertex(), deferred.fragment(), particle.vertex(), particle.fragment(), earlyPosition);
		if (generated == null) return;
		materialSource = generated.late();
		earlyMaterialSource = generated.early();
		// These two signatures identify the live deferred program later in observeComposite.
		deferredSignature = signature(function(clean(deferred.fragment()), "funSkyColor"));
		deferredEntry = signature(function(clean(deferred.fragment()), "main"));
		// A sampler counts as required when the late source declares it as a uniform of any type,
		// after importMaterial has renamed the native samplers to SAMPLERS names.
		for (int i = 0; i < SAMPLERS.length; i++) requiredSamplers[i] = Pattern.compile(
				"\\buniform\\s+\\w+\\s+" + SAMPLERS[i] + "\\s*;").matcher(materialSource).find();
		// importMaterial always prepends the shadow-depth declaration, so the loop always marks
		// slot 3; it is overridden here to be needed only when either shadow comparison sampler
		// is.
		requiredSamplers[3] = requiredSamplers[0] || requiredSamplers[1];
		// Null when the water program does not prove the expected parallax shape; water motion is
		// then left off without affecting the rest of the material.
		if (water != null) waterMotion = SildurWaterMotion.prove(water.vertex(), water.fragment());
		if (atmosphere != null) {
			// The volume contract needs both composite (trace) and composite1 (consumer); the
			// underwater-fog contract is proven on composite1 and told whether a volume exists.
			volume = SildurVolume.prove(sources, scene.fragment(), atmosphere.fragment());
			compositeWater = SildurCompositeWater.prove(atmosphere.fragment(), volume != null);
		}
		// With no composite1 the text is empty, so both searches below fail.
		String atmosphereMain = atmosphere == null ? "" : String.valueOf(function(clean(atmosphere.fragment()), "main"));
		// Underwater output is taken unfiltered when composite1 main never calls funFog and either
		// the volume is proven or funVL is not called; with no composite1 at all both conditions
		// hold, giving true.
		unfilteredUnderwater = !Pattern.compile("\\bfunFog\\s*\\(").matcher(atmosphereMain).find()
				&& (volume != null || !Pattern.compile("\\bfunVL\\s*\\(").matcher(atmosphereMain).find());
		// Set only after every required step succeeded; every public query checks this flag first.
		material = true;
	}
	/**
	 * Scene colour exponent 1 is reported only while the material is active and a deferred program
	 * was captured this frame.
	 */
	@Override public int sceneColorExponent() { return material && deferredProgram != 0 ? 1 : 0; }
	@Override public boolean nativeSceneInput() { return material; }
	@Override public boolean nativeUnderwater() { return material && (compositeWater != null || unfilteredUnderwater) && deferredProgram != 0; }
	/**
	 * 0.454 is the exponent the deferred main is required to apply to albedo, checked in
	 * material().
	 */
	@Override public float nativeSceneInputExponent() { return 0.454F; }
	/**
	 * The captured deferred program id, which the caller uses as the source of fog uniforms; 0
	 * means none is available.
	 */
	@Override public int fogUniformSource() { return material ? deferredProgram : 0; }
	@Override public int preWaterUniformSource() { return fogUniformSource(); }
	@Override public int preWaterNoiseTexture() { return material && deferredProgram != 0 ? waterNoise : 0; }
	@Override public int preWaterNoiseSampler() { return material && deferredProgram != 0 ? waterNoiseSampler : 0; }
	/**
	 * Padding computed from the pack's parallax strength in SildurWaterMotion.prove, or 0 when
	 * water motion is off.
	 */
	@Override public float waterSurfacePadding() { return material && waterMotion != null ? waterMotion.padding() : 0; }
	@Override public String particleVertex(String source) { return material && waterMotion != null ? waterMotion.vertex(source) : source; }
	@Override public String waterParticleFragment(String source) { return material && waterMotion != null ? waterMotion.apply(source, true) : source; }

	@Override
	public String nativeSceneFragment(String fragment) {
		if (!material) return null;
		// A trace match is checked first, so a fragment that also matched the consumer would still
		// be treated as the trace.
		if (volume != null && volume.trace(fragment)) return volume.buildTrace(fragment);
		if (volume != null && !volume.consumer(fragment)) return null;
		String corrected = compositeWater != null ? compositeWater.build(fragment) : null;
		if (volume != null && volume.consumer(fragment)) return volume.buildConsumer(corrected == null ? fragment : corrected);
		return corrected;
	}
	@Override public boolean nativeScenePendingInput() { return material && volume != null; }
	@Override public boolean nativeSceneRgb8Output(String fragment) { return material && volume != null && volume.trace(fragment); }
	/**
	 * Dropping both contracts leaves nativeUnderwater relying on unfilteredUnderwater and turns
	 * nativeScenePendingInput and nativeSceneRgb8Output false.
	 */
	@Override public void nativeSceneFragmentFailed() { compositeWater = null; volume = null; }

	@Override public String temporalSceneSampler(String fragment) {
		// scene() tags the fragment by how it reads colortex4; only fragments whose tagged
		// signature configure recorded get the scene sampler name.
		return material && sceneSignatures.contains(scene(fragment)) ? "colortex4" : null;
	}

	@Override
	public void particleFragmentFailed() {
		material = false;
		beginFrame();
	}

	@Override
	public void beginFrame() {
		deferredProgram = 0;
		waterNoiseSampler = 0;
		waterNoise = 0;
		Arrays.fill(textures, 0);
		Arrays.fill(samplers, 0);
	}

	@Override
	public void forgetProgram(int program) {
		providers.remove(program);
		waterProviders.remove(program);
		if (deferredProgram == program) beginFrame();
	}

	@Override
	public void observeComposite(int program, String fragment) {
		if (!material || program == 0 || fragment == null) return;
		var locations = providers.get(program);
		if (locations == null) {
			// At most 128 programs are cached; once full, programs not yet seen are ignored.
			if (providers.size() >= 128) return;
			locations = new int[SAMPLERS.length + 1];
			Arrays.fill(locations, -1);
			String source = clean(fragment);
			// Only programs matching the deferred pass expose the native samplers.
			if (deferredSignature.equals(signature(function(source, "funSkyColor")))
					&& deferredEntry.equals(signature(function(source, "main")))) {
				// Expected uniform types in SAMPLERS order: shadow comparison for slots 0, 1 and
				// 3, plain 2D for shadow colour, scene depth and noise.
				int[] types = {
					GL20.GL_SAMPLER_2D_SHADOW, GL20.GL_SAMPLER_2D_SHADOW, GL20.GL_SAMPLER_2D,
					GL20.GL_SAMPLER_2D_SHADOW, GL20.GL_SAMPLER_2D, GL20.GL_SAMPLER_2D
				};
				for (int i = 0; i < SAMPLERS.length; i++) if (requiredSamplers[i]) {
					locations[i] = location(program, NATIVE_SAMPLERS[i], types[i]);
				}
				// The trailing slot holds noisetex for captureNoise and is looked up even when the
				// noise sampler is not required by the material.
				locations[SAMPLERS.length] = location(program, "noisetex", GL20.GL_SAMPLER_2D);
			}
			providers.put(program, locations);
		}
		// Returns unless every required sampler resolved to a location; non-matching programs
		// cached with all -1 stop here when any sampler is required.
		for (int i = 0; i < SAMPLERS.length; i++) if (requiredSamplers[i] && locations[i] < 0) return;
		// The active texture unit is changed below to query bindings and is restored in the
		// finally block.
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		// Sampler objects exist from OpenGL 3.3 or with ARB_sampler_objects; without them each
		// captured sampler stays 0.
		boolean objects = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
		try {
			int units = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
			for (int i = 0; i < SAMPLERS.length; i++) if (requiredSamplers[i]) {
				// A sampler uniform's value is its texture unit index; one outside 0 to units-1
				// cannot be queried, so the frame's capture is cleared.
				int unit = GL20.glGetUniformi(program, locations[i]);
				if (unit < 0 || unit >= units) {
					beginFrame();
					return;
				}
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				this.textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
				this.samplers[i] = objects ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
				// A zero binding means nothing is bound on that unit, so the partial capture is
				// cleared instead of handing out a zero texture.
				if (this.textures[i] == 0) {
					beginFrame();
					return;
				}
			}
			deferredProgram = program;
			// If noise capture fails, water motion is dropped; when an earlier call had already
			// succeeded the whole material is disabled, while on the first call only water motion
			// is lost.
			if (waterMotion != null && !captureNoise(program, locations[SAMPLERS.length], units)) {
				waterMotion = null;
				if (motionObserved) particleFragmentFailed();
			}
			motionObserved = true;
		} finally {
			GL13.glActiveTexture(active);
		}
	}

	@Override
	public void observeWater(int program) {
		// Runs only for the currently bound program, since glGetUniformi and the texture bindings
		// queried below must describe the program actually drawing.
		if (!material || waterMotion == null || program == 0
				|| GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != program) return;
		var location = waterProviders.get(program);
		if (location == null) {
			if (waterProviders.size() >= 128) return;
			String fragment = null;
			try (var stack = MemoryStack.stackPush()) {
				int count = GL20.glGetProgrami(program, GL20.GL_ATTACHED_SHADERS);
				// Attached-shader counts outside 1 to 16 are rejected and cached as -1, which also
				// bounds the stack buffer below.
				if (count < 1 || count > 16) {
					waterProviders.put(program, -1);
					return;
				}
				IntBuffer shaders = stack.mallocInt(count);
				GL20.glGetAttachedShaders(program, null, shaders);
				for (int i = 0; i < count; i++) {
					if (GL20.glGetShaderi(shaders.get(i), GL20.GL_SHADER_TYPE) != GL20.GL_FRAGMENT_SHADER) continue;
					// A second fragment shader makes the source ambiguous, so the program is
					// cached as rejected.
					if (fragment != null) {
						waterProviders.put(program, -1);
						return;
					}
					fragment = GL20.glGetShaderSource(shaders.get(i));
				}
			}
			// A null fragment fails acceptsNativeFragment, so a program without a fragment shader
			// is cached as -1.
			location = waterMotion.acceptsNativeFragment(fragment)
					? location(program, "noisetex", GL20.GL_SAMPLER_2D) : -1;
			waterProviders.put(program, location);
		}
		if (location < 0) return;
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		try {
			// A water program that matched but whose noise binding cannot be read disables the
			// material.
			if (!captureNoise(program, location, GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS))) {
				particleFragmentFailed();
			}
		} finally {
			GL13.glActiveTexture(active);
		}
	}

	/**
	 * Reads the texture bound on the unit stored in the sampler uniform and accepts it only when
	 * level 0's red channel is unsigned-normalized; it leaves that unit active, so callers restore
	 * GL_ACTIVE_TEXTURE themselves.
	 */
	private boolean captureNoise(int program, int location, int units) {
		if (location < 0) return false;
		int unit = GL20.glGetUniformi(program, location);
		if (unit < 0 || unit >= units) return false;
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
		int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		if (texture == 0 || GL11.glGetTexLevelParameteri(
				GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_RED_TYPE)
				!= GL30.GL_UNSIGNED_NORMALIZED) return false;
		waterNoise = texture;
		// Without sampler-object support the noise sampler is 0.
		waterNoiseSampler = !GL.getCapabilities().OpenGL33
				&& !GL.getCapabilities().GL_ARB_sampler_objects ? 0
				: GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
		return true;
	}

	@Override
	public String[] nativeSamplerNames() {
		var names = new ArrayList<String>();
		// An inactive material exposes no samplers.
		if (!material) return names.toArray(String[]::new);
		for (int i = 0; i < SAMPLERS.length; i++) if (requiredSamplers[i]) names.add(SAMPLERS[i]);
		return names.toArray(String[]::new);
	}

	@Override
	public int nativeSamplerTexture(String name) {
		for (int i = 0; i < SAMPLERS.length; i++) if (SAMPLERS[i].equals(name)) {
			if (deferredProgram == 0) return 0;
			// Scene depth bound as the current depth attachment cannot be sampled; use the opaque copy.
			if (i == 4 && GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != 0
					&& GL30.glGetFramebufferAttachmentParameteri(
					GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
					GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
					== GL11.GL_TEXTURE
					&& GL30.glGetFramebufferAttachmentParameteri(
					GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
					GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == textures[i]) {
				// When the opaque copy is the very texture attached for depth, 0 is returned
				// rather than a texture that is also the current depth target.
				int copy = ShaderPipeline.opaqueDepthTexture();
				return copy == textures[i] ? 0 : copy;
			}
			return textures[i];
		}
		return 0;
	}

	@Override
	public int nativeSamplerObject(String name) {
		for (int i = 0; i < SAMPLERS.length; i++) if (SAMPLERS[i].equals(name)) {
			// Slot 3 shares slot 0's texture but takes its sampler object from
			// ShaderShadows.depthSampler instead of the captured one.
			return i == 3 ? ShaderShadows.depthSampler() : samplers[i];
		}
		return 0;
	}

	@Override
	public String particleFragment(String nativeFragment, String fallback) {
		if (!material || deferredProgram == 0) return fallback;
		// The native particle fragment must still have the shape configure proved, and the
		// fallback must exist, or the material is disabled.
		if (!particle(nativeFragment) || fallback == null) {
			particleFragmentFailed();
			return fallback;
		}
		// All three marker pairs must be present in order; replaceMarked relies on this check
		// having passed.
		String light = marked(fallback, "LIGHTING");
		String water = marked(fallback, "WATER");
		String fog = marked(fallback, "FOG");
		if (light == null || water == null || fog == null) {
			particleFragmentFailed();
			return fallback;
		}
		String source = replaceMarked(fallback, "LIGHTING", "if(BloodNativeScene==0){\n" + light + "\n}\n");
		source = replaceMarked(source, "WATER", "if(BloodNativeScene==0){\n" + water + "\n}\n");
		source = replaceMarked(source, "FOG", ShaderAssets.source("compatibility/pack/sildur/material_lighting.glsl")
				.formatted(PREFIX, PREFIX, fog));
		// With the native scene active the fallback's own shadow lookup is skipped in favour of
		// the material's shadows.
		source = source.replaceAll(
				"\\bshadowVisibility\\s*\\(\\s*shadowPosition\\s*,\\s*shadowDx\\s*,\\s*shadowDy\\s*\\)",
				"(BloodNativeScene!=0?1.0:shadowVisibility(shadowPosition,shadowDx,shadowDy))");
		// The material code expects normal and texcoord as inputs, so they are declared ahead of
		// the material source.
		String header = "in vec4 normal;\nin vec4 texcoord;\n" + materialSource + ownerSource(false);
		// quoteReplacement keeps `$` and `\` in the generated GLSL from being read as regex group
		// references.
		source = source.replaceAll("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{",
				java.util.regex.Matcher.quoteReplacement(ShaderAssets.source("compatibility/pack/sildur/material_entry.glsl")
						.formatted(header, PREFIX, PREFIX, PREFIX, PREFIX, PREFIX)));
		// Water motion is applied last so its sampling template lands in the already rewritten
		// source.
		return waterMotion == null ? source : waterMotion.apply(source, false);
	}

	@Override
	public String preWaterParticleFragment(String fragment) {
		if (!material || deferredProgram == 0) return fragment;
		if (!particle(fragment)) {
			particleFragmentFailed();
			return fragment;
		}
		String source = clean(fragment);
		String main = function(source, "main");
		// Captures whether the output is written through gl_FragData[0] or iris_FragData0; exactly
		// one such write is required.
		String output = unique(main, "\\b(gl_FragData\\s*\\[\\s*0\\s*]|iris_FragData0)\\s*=\\s*albedo\\s*;");
		String pigment = unique(main, "\\bvec4\\s+albedo\\s*=\\s*([^;]+);");
		if (output == null || pigment == null) {
			particleFragmentFailed();
			return fragment;
		}
		String imported = earlyMaterialSource;
		var uniforms = Pattern.compile("\\buniform\\s+(\\w+)\\s+(\\w+)\\s*;").matcher(earlyMaterialSource);
		// Each uniform of the early material already declared with the same type in the fragment
		// is dropped, avoiding a duplicate declaration.
		while (uniforms.find()) {
			if (Pattern.compile("\\buniform\\s+"+Pattern.quote(uniforms.group(1))+"\\s+"
					+Pattern.quote(uniforms.group(2))+"\\s*;").matcher(source).find()) {
				imported = imported.replace(uniforms.group(), "");
			}
		}
		// The position expression uses pack helpers that importMaterial namespaced, so those names
		// get the same prefix here.
		String position = rename(earlyPosition);
		String dimensions = "";
		// Without the framemod8 form, screen size comes from the size of BloodNativeWaterDepth's
		// level 0 instead of the viewWidth and viewHeight uniforms, whose declarations are
		// removed.
		if (!earlyPosition.contains("framemod8")) {
			dimensions = "uniform sampler2D BloodNativeWaterDepth;\n";
			imported = imported.replaceAll("\\buniform\\s+float\\s+(?:viewWidth|viewHeight)\\s*;", "");
			imported = waterDepthDimensions(imported);
			position = waterDepthDimensions(position);
		}
		String injected = ShaderAssets.source("compatibility/pack/sildur/pre_water_particle.glsl")
				.formatted(dimensions, imported, ownerSource(true), pigment, position, PREFIX, output);
		// main was found as a single definition, so this replaces exactly the native entry point.
		return source.replace(main, injected);
	}

	private static String waterDepthDimensions(String source) {
		// For example `gl_FragCoord.xy/vec2(viewWidth,viewHeight)` becomes a division by the width
		// and height of BloodNativeWaterDepth as floats.
		return source.replaceAll("\\bviewWidth\\b", "float(textureSize(BloodNativeWaterDepth,0).x)")
				.replaceAll("\\bviewHeight\\b", "float(textureSize(BloodNativeWaterDepth,0).y)");
	}

	/**
	 * Late is the full material for the normal particle pass; early is the same closure extended
	 * with everything the fragpos0 expression needs.
	 */
	private record Material(String late, String early) {}

	/**
	 * Returns null unless the deferred main has the exact gamma-in, eye-adaptation and gamma-out
	 * lines and every optional shadow, PCSS and fog path has the helpers it calls; it then cuts
	 * out the setup, ambient, light-combine and fog pieces, fills the material template, gathers
	 * all top-level definitions of the four sources and emits two dependency closures.
	 */
	private static Material material(String vertex, String fragment, String particleVertex,
			String particleFragment, String position) {
		String vs = clean(vertex), fs = clean(fragment), ps = clean(particleFragment), pv = clean(particleVertex);
		String main = function(fs, "main"), prepare = function(vs, "main");
		String shadow = function(fs, "funShadows"), blocker = function(ps, "funPCSS");
		String projection = function(pv, "funPCSS"), fog = function(fs, "funFog");
		String sky = function(fs, "funSkyColor");
		boolean shadows = main != null && Pattern.compile("\\bfunShadows\\s*\\(").matcher(main).find();
		// PCSS is assumed when the shadow function takes its penumbra depth from colortex2's blue
		// channel.
		boolean pcss = shadows && shadow != null && syntax(shadow).contains("pdepth=texture2D(colortex2,texcoord.xy).b;");
		boolean fogged = main != null && Pattern.compile("\\bfunFog\\s*\\(").matcher(main).find();
		if (main == null || prepare == null || sky == null || (shadows && shadow == null)
				|| (pcss && (blocker == null || projection == null)) || (fogged && fog == null)
				|| !syntax(main).contains("albedo.rgb=pow(albedo.rgb,vec3(2.2));")
				|| !syntax(main).contains("albedo.rgb=(albedo.rgb*pow(eyeAdapt,0.88));")
				|| !syntax(main).contains("albedo.rgb=pow(albedo.rgb,vec3(0.454));")
				|| fogged && (fog.contains("depthtex") || fog.contains("colortex"))
				|| shadows && shadow.contains("funRaytrace")) return null;
		// Without PCSS the shadow function must use the fixed penumbra depth instead.
		if (shadows && !pcss && !syntax(shadow).contains("floatpdepth=1.412;")) return null;
		// Shadows must end in either the coloured-shadow blend or the plain grey shading form.
		if (shadows && !syntax(shadow).contains(
				"texture2D(shadowcolor0,shadowpos.xy).rgb*(shading.y-shading.x)+shading.x")
				&& !syntax(shadow).contains("finalShading=vec3(shading.x)*diffuse;")) return null;
		// Setup runs from the first `sunVec =` to just before the vertex main's closing brace.
		String setup = between(prepare, "sunVec =", prepare.lastIndexOf('}'));
		// Ambient runs from `float ao =` up to `vec3 skyC =`; a missing end marker gives index -1,
		// which between turns into null.
		String ambient = between(main, "float ao =", main.indexOf("vec3 skyC ="));
		// The three statements from the funShadows call through `albedo.rgb *= finalLight;` must
		// appear exactly once.
		String combine = unique(main, "(vec3\\s+finalShadow\\s*=\\s*funShadows\\([^;]+;"
				+ "\\s*vec3\\s+finalLight\\s*=[^;]+;\\s*albedo\\.rgb\\s*\\*=\\s*finalLight\\s*;)");
		// Without shadows the light combine is instead the three `dif` statements followed by the
		// same two light statements.
		if (!shadows) combine = unique(main, "(float\\s+dif\\s*=[^;]+;\\s*dif\\s*\\*=[^;]+;\\s*"
				+ "dif\\s*\\*=[^;]+;\\s*vec3\\s+finalLight\\s*=[^;]+;\\s*albedo\\.rgb\\s*\\*=\\s*finalLight\\s*;)");
		String fogCall = unique(main, "(skyC\\s*=\\s*pow\\(max\\(skyC,\\s*0\\.0\\),"
				+ "\\s*vec3\\(1\\.4\\)\\);\\s*albedo\\.rgb\\s*=\\s*funFog\\([^;]+;)");
		String noise = unique(main, "\\bfloat\\s+noise\\s*=\\s*([^;]+);");
		String skyLight = unique(ambient, "\\bfloat\\s+skyL\\s*=\\s*([^;]+);");
		if (setup == null || ambient == null || combine == null || fogged && fogCall == null || noise == null
				|| skyLight == null || setup.contains("gl_Position") || setup.contains("gl_Vertex")) return null;
		// The SSDO occlusion statement and its following `if` run only when `attached` is true,
		// and the skyL declaration becomes a plain assignment, with its initializer passed to the
		// template separately.
		ambient = ambient.replaceFirst("(?s)(float\\s+occlusion\\s*=\\s*funSSDO\\([^;]+;\\s*if\\s*"
				+ "\\([^;]+;)", "if(attached){$1}").replaceFirst("\\bfloat\\s+skyL\\s*=", "skyL=");
		// The shadow function loses its depthtex2 early-out, takes the penumbra depth from
		// funPCSS(noise) instead of colortex2, and is renamed receiver, matching the renamed call
		// in combine.
		if (shadows) shadow = shadow.replaceFirst("(?s)if\\s*\\(\\s*texture2D\\(depthtex2,[^;]+;", "")
			.replaceAll("texture2D\\s*\\(\\s*colortex2\\s*,\\s*texcoord\\.xy\\s*\\)\\.b", "funPCSS(noise)")
			.replace("funShadows(", "receiver(");
		combine = combine.replace("funShadows(", "receiver(");
		if (pcss) {
			projection = projection.replace("funPCSS(", "project(");
			// Raw shadowtex0 reads in the PCSS blocker search go through extragore_sildur_raw,
			// declared as a prototype in importMaterial.
			blocker = blocker.replaceAll("texture2D\\s*\\(\\s*shadowtex0\\s*,", "extragore_sildur_raw(");
		}
		String entry = ShaderAssets.source("compatibility/pack/sildur/material.glsl").formatted(setup, noise, skyLight, ambient,
					pcss ? "vertexShadowPosDiffuse.xyz=project((gbufferModelViewInverse*vec4(fragpos0,1.0)).xyz,vec4(normal,0.0));\n" : "",
					combine, fogged ? "vec3 skyC=funSkyColor(fragpos0);\nif(applyFog){\n"
					   + fogCall + "\n}\n" : "");
		// Definitions come from the deferred vertex, deferred fragment, particle vertex and
		// particle fragment in that order, and the first definition of a name wins; any source
		// that cannot be split aborts.
		var definitions = new LinkedHashMap<String, String>();
		if (!definitions(definitions, vs) || !definitions(definitions, fs)
				|| !definitions(definitions, pv) || !definitions(definitions, ps)) return null;
		// These put calls replace same-named entries, so the rewritten funPCSS overrides the
		// particle fragment's original.
		if (pcss) {
			definitions.put("funPCSS", blocker);
			definitions.put("project", projection);
		}
		if (shadows) definitions.put("receiver", shadow);
		definitions.put("own", "bool own=false;");
		definitions.put("prepare", "void prepare(){\n" + setup + "\n}");
		// Only the template text from `void material` onwards is kept as the entry definition.
		definitions.put("material", entry.substring(entry.indexOf("void material")));
		String late = closure(definitions, "material", null);
		// The early closure also pulls in every identifier of the fragpos0 expression and is null
		// if one is undefined.
		String early = closure(definitions, "material", position);
		if (late == null || early == null) return null;
		var symbols = new LinkedHashSet<String>();
		// Every non-uniform name is namespaced, so uniforms keep their names and bind to the host
		// shader, while functions, globals and constants gain the prefix.
		for (var definition : definitions.entrySet()) if (!definition.getValue().stripLeading().startsWith("uniform ")) {
			symbols.add(definition.getKey());
		}
		return new Material(importMaterial(late, symbols), importMaterial(early, symbols));
	}

	private static String importMaterial(String imported, Set<String> symbols) {
		// Namespacing must come first; the renames below then change only the native sampler names
		// left untouched because they are uniforms.
		imported = namespace(imported, symbols);
		imported = imported.replace(SHADOW0_UNIFORM, "uniform sampler2DShadow BloodSildurShadow0;")
				.replace(SHADOW1_UNIFORM, "uniform sampler2DShadow BloodSildurShadow1;")
				.replace("uniform sampler2D shadowcolor0;", "uniform sampler2D BloodSildurShadowColor;")
				.replace(SCENE_DEPTH_UNIFORM, "uniform sampler2D BloodSildurSceneDepth;")
				.replaceAll("shadow2D\\s*\\(\\s*shadowtex0\\s*,", "extragore_sildur_shadow0(")
				.replaceAll("shadow2D\\s*\\(\\s*shadowtex1\\s*,", "extragore_sildur_shadow1(")
				.replaceAll("\\bshadowcolor0\\b", "BloodSildurShadowColor")
				.replaceAll("\\bdepthtex0\\b", "BloodSildurSceneDepth")
				.replaceAll("\\bnoisetex\\b", "BloodSildurNoise")
				.replaceAll("\\btexture2D\\b", "texture");
		// Declares the shadow-depth sampler and prototypes for the raw and shadow helpers that the
		// material calls but does not define.
		return "uniform sampler2D BloodSildurShadowDepth;\nvec4 extragore_sildur_raw(vec2 uv);\n"
				+ "vec4 extragore_sildur_shadow0(vec3 p);\nvec4 extragore_sildur_shadow1(vec3 p);\n" + imported;
	}

	private String ownerSource(boolean early) {
		// The early variant hard-wires both guards to false, so the owner-texture tests are never
		// taken in pre-water particles.
		String guard = early ? "false"
				: PREFIX + "own&&BloodShadowEnabled!=0&&BloodOwnersEnabled!=0&&BloodShadowOwner>0.0";
		String owned = early ? "false"
				: "textureSize(BloodShadowOwners,0)==size&&abs(texelFetch(BloodShadowOwners,p,0).r-BloodShadowOwner)<0.25";
		// Without a shadow comparison sampler there is nothing to wrap.
		if (!requiredSamplers[0] && !requiredSamplers[1]) return "";
		// BloodSildurShadow1 is declared here only when the material did not already declare it.
		String declarations = requiredSamplers[1] ? "" : "uniform sampler2DShadow BloodSildurShadow1;\n";
		return ShaderAssets.source("compatibility/pack/sildur/owned_shadows.glsl").formatted(declarations,
				PREFIX, guard, owned, PREFIX, PREFIX,
				PREFIX, guard, PREFIX, PREFIX, PREFIX,
				PREFIX, PREFIX, guard, owned);
	}

	/**
	 * True when the fragment mentions lightmap_mat and utilEncode, declares `vec4 albedo` exactly
	 * once in main and writes albedo to output 0.
	 */
	private static boolean particle(String fragment) {
		String source = clean(fragment);
		String main = function(source, "main");
		return main != null && source.contains("lightmap_mat") && source.contains("utilEncode")
				&& unique(main, "\\bvec4\\s+albedo\\s*=\\s*([^;]+);") != null
				&& Pattern.compile("(?:gl_FragData\\s*\\[\\s*0\\s*]|iris_FragData0)\\s*=\\s*albedo\\s*;")
					.matcher(main).find();
	}

	/**
	 * The returned signature is tagged bloom, scene or final by how colortex4 is read, so two
	 * different kinds of pass with equal bodies do not collide; null when none of the three shapes
	 * applies.
	 */
	private static String scene(String fragment) {
		String source = clean(fragment), main = function(source, "main"), bloom = function(source, "funBloom");
		if (main == null) return null;
		if (bloom != null && bloom.contains("colortex4") && syntax(main).contains("buffer5.rgb=funBloom();")
				&& Pattern.compile("(?:gl_FragData\\s*\\[\\s*1\\s*]|iris_FragData1)\\s*=\\s*buffer5\\s*;")
					.matcher(main).find()) return "bloom:"+signature(bloom);
		if (Pattern.compile("\\bvec4\\s+(?:albedo|buffer7)\\s*=\\s*(?:texture2D|texture)\\s*\\(\\s*"
				+ "colortex4\\s*,\\s*texcoord\\.xy\\s*\\)\\s*;").matcher(main).find()) return "scene:"+signature(main);
		var texture = function(source, "utilTexture");
		if (texture != null && syntax(texture).matches("vec4utilTexture\\(vec2coord\\)\\{"
				+ "returntexture(?:2D)?\\(colortex4,coord\\);}")) return "final:"+signature(main);
		return null;
	}

	/**
	 * Scans the active uniforms for an exact name with array size 1 and the expected type, so a
	 * uniform optimised away or of another type yields -1.
	 */
	private static int location(int program, String name, int type) {
		try (var stack = MemoryStack.stackPush()) {
			IntBuffer size = stack.mallocInt(1), actual = stack.mallocInt(1);
			int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
			for (int i = 0; i < count; i++) {
				String key = GL20.glGetActiveUniform(program, i, size, actual);
				if (key.equals(name) && size.get(0) == 1 && actual.get(0) == type) {
					return GL20.glGetUniformLocation(program, name);
				}
			}
			return -1;
		}
	}

	private static String clean(String source) {
		// Null becomes an empty string, so callers can chain function() without null checks.
		return source == null ? "" : COMMENTS.matcher(source).replaceAll(" ");
	}

	private static String syntax(String source) {
		return source == null ? "" : source.replaceAll("\\s+", "");
	}

	// Whitespace-free form with numeric literals normalised, used to compare shader code.
	private static String signature(String source) {
		if (source == null) return "";
		source = source.replaceAll("iris_FragData([0-9]+)", "gl_FragData[$1]");
		// Each numeric literal is rewritten through Double, so `2`, `2.` and `2.0f` all become
		// `2.0`; the lookarounds leave digits inside identifiers such as vec3 untouched.
		var number = Pattern.compile("(?<![A-Za-z_0-9.])((?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"
				+ "(?:[eE][+-]?[0-9]+)?)[fF]?(?![A-Za-z_0-9.])").matcher(source);
		var result = new StringBuilder();
		while (number.find()) number.appendReplacement(result, Double.toString(Double.parseDouble(number.group(1))));
		// Either texture spelling compares equal after this step.
		return syntax(number.appendTail(result).toString())
				.replace("texture2D(", "texture(").replace("texture2DLod(", "textureLod(");
	}

	/**
	 * Returns group 1 only when the regex matches exactly once; a second match, even after the
	 * first, gives null.
	 */
	private static String unique(String source, String regex) {
		if (source == null) return null;
		var match = Pattern.compile(regex, Pattern.DOTALL).matcher(source);
		if (!match.find()) return null;
		String result = match.group(1);
		return match.find() ? null : result;
	}

	/**
	 * Finds a definition with one of the listed return types and counts braces from its opening
	 * brace to the matching close; returns null on an unbalanced body or when a second definition
	 * with the same header exists.
	 */
	private static String function(String source, String name) {
		if (source == null) return null;
		var header = Pattern.compile("\\b(?:void|float|int|bool|vec[234]|mat[234])\\s+"
				+ Pattern.quote(name) + "\\s*\\([^;{}]*\\)\\s*\\{").matcher(source);
		if (!header.find()) return null;
		int start = header.start(), end = header.end(), depth = 1;
		while (end < source.length() && depth > 0) {
			char c = source.charAt(end);
			if (c == '{') depth++;
			else if (c == '}') depth--;
			end++;
		}
		// Example: `void main(){ if(a){b;} }` ends at depth 0 on the last brace, so the substring
		// includes it.
		return depth == 0 && !header.find() ? source.substring(start, end) : null;
	}

	private static String between(String source, String start, int end) {
		if (source == null) return null;
		int index = source.indexOf(start);
		// End is exclusive; null when the start marker is missing or the end does not lie after
		// it, which also covers an end of -1.
		return index < 0 || end <= index ? null : source.substring(index, end);
	}

	private static String marked(String source, String role) {
		String start = "/* EXTRAGORE_" + role + "_BEGIN */";
		String end = "/* EXTRAGORE_" + role + "_END */";
		int startIndex = source.indexOf(start), endIndex = source.indexOf(end);
		// Returns the text strictly between the markers, excluding both.
		return startIndex < 0 || endIndex <= startIndex
				? null : source.substring(startIndex + start.length(), endIndex);
	}

	private static String replaceMarked(String source, String role, String replacement) {
		String start = "/* EXTRAGORE_" + role + "_BEGIN */";
		String end = "/* EXTRAGORE_" + role + "_END */";
		int startIndex = source.indexOf(start), endIndex = source.indexOf(end);
		// The markers are kept and only the text between them is replaced; both must exist, as
		// checked through marked.
		return source.substring(0, startIndex + start.length()) + "\n" + replacement + source.substring(endIndex);
	}

	private static String rename(String expression) {
		return expression.replace("utilScreenSpace", PREFIX + "utilScreenSpace")
				.replace("texelSize", PREFIX + "texelSize").replace("offsets", PREFIX + "offsets");
	}

	// Prefixes every listed symbol except where it is accessed as a member (after a '.').
	private static String namespace(String source, Set<String> symbols) {
		var token = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*").matcher(source);
		var result = new StringBuilder();
		int previous = 0;
		while (token.find()) {
			if (!symbols.contains(token.group())) continue;
			int before = token.start() - 1;
			while (before >= 0 && Character.isWhitespace(source.charAt(before))) before--;
			if (before >= 0 && source.charAt(before) == '.') continue;
			result.append(source, previous, token.start()).append(PREFIX).append(token.group());
			previous = token.end();
		}
		return result.append(source, previous, source.length()).toString();
	}

	/**
	 * Splits the source into top-level statements ending in `;` or a closing brace at depth 0 and
	 * keys them by name: functions by function name, globals by variable name, with varying, in
	 * and out qualifiers removed so they become plain globals.
	 */
	private static boolean definitions(Map<String, String> result, String source) {
		source = source.replaceAll("(?m)^\\s*#version[^\\r\\n]*", "")
				.replaceAll("(?m)^\\s*#extension\\s+GL_EXT_gpu_shader4\\s*:\\s*enable[^\\r\\n]*", "");
		// Only #version and the GL_EXT_gpu_shader4 extension line are allowed; any other directive
		// makes the source unusable.
		if (source.contains("#")) return false;
		int start = 0, depth = 0;
		for (int i = 0; i < source.length(); i++) {
			char character = source.charAt(i);
			if (character == '{') depth++;
			else if (character == '}') depth--;
			if (depth < 0) return false;
			// Only a semicolon or closing brace at depth 0 ends a statement, so inner braces of
			// function bodies are skipped.
			if (depth != 0 || character != ';' && character != '}') continue;
			String value = source.substring(start, i + 1).strip();
			start = i + 1;
			if (value.isEmpty()) continue;
			var function = Pattern.compile("^(?:void|float|int|bool|vec[234]|"
					+ "mat[234])\\s+(\\w+)\\s*\\(").matcher(value);
			String key;
			if (function.find()) {
				key = function.group(1);
				// main is dropped; each source's entry point is never part of the library.
				if (key.equals("main")) continue;
			} else if (value.startsWith("attribute ")) continue;
			else {
				var declaration = Pattern.compile("^(?:(?:uniform|varying|in|out|const)\\s+)?"
						+ "(?:float|int|bool|vec[234]|ivec[234]|mat[234]|sampler2DShadow|"
						+ "sampler2D)(?:\\s*\\[[^]]+])?\\s+(\\w+)").matcher(value);
				// A statement of any other shape, such as a struct, makes the whole source
				// unusable.
				if (!declaration.find()) return false;
				key = declaration.group(1);
				value = value.replaceFirst("^(?:varying|in|out)\\s+", "");
			}
			result.putIfAbsent(key, value);
		}
		// Also fails on trailing text without a terminator and once 256 or more names have been
		// gathered.
		return depth == 0 && source.substring(start).isBlank() && result.size() < 256;
	}

	// Collects the definitions reachable from the root (and the expression), emitting declarations, prototypes and bodies.
	private static String closure(Map<String, String> definitions, String root, String expression) {
		var required = new LinkedHashSet<String>();
		required.add(root);
		if (expression != null) {
			// Identifiers after a dot are member accesses and are skipped; gl_FragCoord and vector
			// or matrix constructors need no definition, while any other unknown name makes the
			// closure null.
			var identifiers = Pattern.compile("(?<!\\.)\\b[A-Za-z_]\\w*\\b").matcher(expression);
			while (identifiers.find()) {
				String name = identifiers.group();
				if (name.equals("gl_FragCoord") || name.matches("(?:[biu]?vec|mat)[234]")) continue;
				if (!definitions.containsKey(name)) return null;
				required.add(name);
			}
		}
		// Repeats until a round adds nothing, capped at 256 rounds; each required source is
		// scanned for every defined name as a whole word.
		for (int round = 0; round < 256; round++) {
			int before = required.size();
			for (var name : new ArrayList<>(required)) {
				String source = definitions.get(name);
				if (source == null) return null;
				for (var candidate : definitions.keySet()) {
					if (Pattern.compile("\\b" + Pattern.quote(candidate) + "\\b")
							.matcher(source).find()) required.add(candidate);
				}
			}
			if (required.size() == before) break;
		}
		var declarations = new StringBuilder();
		var prototypes = new StringBuilder();
		var functions = new StringBuilder();
		// Output follows definition order but groups declarations first, then all prototypes, then
		// all bodies, so functions can call each other regardless of order.
		for (var entry : definitions.entrySet()) if (required.contains(entry.getKey())) {
			String value = entry.getValue();
			int brace = value.indexOf('{');
			// A value counts as a function when it has a brace and begins with a type, a name and
			// an opening parenthesis; others are emitted as declarations.
			if (brace >= 0 && Pattern.compile("^[\\w]+\\s+\\w+\\s*\\(").matcher(value).find()) {
				prototypes.append(value, 0, brace).append(";\n");
				functions.append(value).append('\n');
			} else declarations.append(value).append('\n');
		}
		return declarations.append(prototypes).append(functions).toString();
	}

	/**
	 * Proves that the water program uses the pack's exact parallax wave shape and turns its
	 * rotation, wave and parallax helpers into renamed GLSL that particle shaders can call with
	 * their own view vector.
	 */
	private static final class SildurWaterMotion {
		private static final String PREFIX = "extragore_sildur_water_";
		private static final String MARKER = "/* EXTRAGORE_WATER_MOTION */";
		private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\\r\\n]*", Pattern.DOTALL);
		private static final String NUMBER = "(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?[fF]?";

		record Motion(float padding, String helpers, String signature) {
			/**
			 * A native water fragment is accepted only when its normalised helper code equals the
			 * one proven at configure time.
			 */
			boolean acceptsNativeFragment(String fragment) {
				var parts = SildurWaterMotion.parts(fragment);
				return parts != null && signature.equals(parts.signature);
			}

			/**
			 * Rewrites a caller particle vertex source: the binormal is rebuilt from packed
			 * tangent attributes, and each weighted view term is divided by the distance from
			 * BloodMotionOrigin in view space; throws when either expected line is missing.
			 */
			String vertex(String source) {
				if (source == null) return null;
				Matcher binormal = Pattern.compile("\\bvec3\\s+binormal\\s*=\\s*cross\\s*\\(\\s*tangent\\s*,\\s*normal\\s*\\)"
						+ "\\s*\\*\\s*packedTangent\\s*\\.\\s*w\\s*;").matcher(source);
				Matcher accumulate = Pattern.compile("\\bnativeView\\s*\\+=\\s*weights\\s*\\[\\s*i\\s*]"
						+ "\\s*\\*\\s*normalize\\s*\\(\\s*view\\s*\\)\\s*;").matcher(source);
				if (!binormal.find() || !accumulate.find()) {
					throw new IllegalArgumentException("Sildur native water view helper unavailable");
				}
				// reset swaps in the binormal-rewritten text, so both rewrites apply to the same
				// result.
				return accumulate.reset(binormal.replaceAll(
						"vec3 binormal = normalMatrix * cross(packedTangent.xyz, packedNormal) * packedTangent.w;"))
						.replaceAll("nativeView += weights[i] * view / length((modelView * "
								+ "vec4(position - BloodMotionOrigin.xyz, 1.0)).xyz);");
			}

			String apply(String fragment, boolean early) {
				// Sources without the marker are returned unchanged, and sources already
				// containing the prefix are skipped, so applying twice changes nothing.
				if (fragment == null || !fragment.contains(MARKER) || fragment.contains(PREFIX)) return fragment;
				String input = early ? "BloodNativeUv" : "BloodUv";
				String sample = early ? "BloodNativeSampleUv" : "bloodSampleUv";
				// The sampling template is used only where the fragment already guards sample
				// coordinates with the shared atlas rectangle.
				if (!Pattern.compile("\\bBloodWaterRect\\s*\\.\\s*z\\b").matcher(fragment).find()
						|| !Pattern.compile("\\blessThan\\s*\\(\\s*" + sample + "\\s*,").matcher(fragment).find()) {
					throw new IllegalArgumentException("Sildur water sampling requires the shared atlas rectangle guard");
				}
				String declarations = "";
				for (String[] uniform : new String[][] { {"float", "frameTimeCounter"}, {"vec3", "cameraPosition"} }) {
					if (!Pattern.compile("\\buniform\\s+" + uniform[0] + "\\s+" + uniform[1] + "\\s*;")
							.matcher(fragment).find()) {
						declarations += "uniform " + uniform[0] + " " + uniform[1] + ";\n";
					}
				}
				String sampler = early ? "BloodNativeWaterNoise" : "BloodNativeNoise";
				if (!Pattern.compile("\\buniform\\s+sampler2D\\s+" + sampler + "\\s*;").matcher(fragment).find()) {
					declarations += "uniform sampler2D " + sampler + ";\n";
				}
				String code = helpers.replace("BloodNativeNoise", sampler);
				// The late variant adds a runtime condition on the native scene and attachment;
				// the early variant always samples.
				String gate = early ? "" : "BloodNativeScene != 0 && BloodAttached != 0 && ";
				String sampling = ShaderAssets.source("compatibility/pack/sildur/water_sampling.glsl")
						.replace("INPUT", input)
						.replace("SAMPLE", sample)
						.replace("GATE", gate)
						.replace("PADDING", Float.toString(padding));
				Matcher main = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)\\s*\\{").matcher(fragment);
				if (!main.find()) throw new IllegalArgumentException("Sildur water wrapper main missing");
				int start = main.start();
				// A second main header makes the insertion point ambiguous.
				if (main.find()) throw new IllegalArgumentException("Ambiguous Sildur water wrapper main");
				return (fragment.substring(0, start) + declarations + code + "\n" + fragment.substring(start))
						.replace(MARKER, sampling);
			}
		}

		static Motion prove(String vertex, String fragment) {
			// Sources over 1 << 20 characters or with conditional, include or define directives
			// are not analysed.
			if (!effective(vertex)) return null;
			String main = function(clean(vertex), "main", "void");
			if (main == null) return null;
			String body = syntax(main);
			// Each of these vertex statements must appear verbatim after whitespace and number
			// normalisation, including the 8.25 scaling of viewVector.xy.
			if (!body.contains(syntax("vec3 viewPos=(gl_ModelViewMatrix*gl_Vertex).xyz;"))
					|| !body.contains(syntax("vec3 position=mat3(gbufferModelViewInverse)*viewPos+"
							+ "gbufferModelViewInverse[3].xyz;worldpos=position.xyz+cameraPosition;"))
					|| !body.contains(syntax("normal.xyz=normalize(gl_NormalMatrix*gl_Normal);"))
					|| !body.contains(syntax("vec3 tangent=normalize(gl_NormalMatrix*at_tangent.xyz);"
							+ "vec3 binormal=normalize(gl_NormalMatrix*cross(at_tangent.xyz,gl_Normal.xyz)"
							+ "*at_tangent.w);"))
					|| !body.contains(syntax("tbnMatrix=mat3(tangent.x,binormal.x,normal.x,"
							+ "tangent.y,binormal.y,normal.y,tangent.z,binormal.z,normal.z);"))
					|| !body.contains(syntax("dist=length(viewPos);viewVector=tbnMatrix*viewPos;"
							+ "viewVector.xy=viewVector.xy/dist*8.25;"))) return null;
			var parts = parts(fragment);
			if (parts == null) return null;
			// Upper bound of the parallax offset, widened slightly for float rounding.
			double positive = (8.0 + 1.33 * Math.sqrt(6.5)) * 0.0157;
			// Worked through: sqrt(6.5) ≈ 2.5495, so (8 + 3.3909) × 0.0157 ≈ 0.17884, above the
			// 0.1413 floor; times 8.25 gives ≈ 1.4754 × height, about 0.7377 for a height of 0.5.
			double extent = Math.max(0.14129999999999998, positive) * 8.25 * parts.height;
			// The extent grows by 32 float ulps at 1.0 (about 3.8e-6 relative) plus 0.0001, then
			// is rounded up to the next float so the padding never falls below the true bound.
			float padding = Math.nextUp((float) (extent * (1.0 + 32.0 * Math.ulp(1.0F)) + 0.0001));
			// The negated test also rejects NaN as well as zero, negative and infinite values.
			if (!(padding > 0 && Float.isFinite(padding))) return null;
			// The helpers are renamed so they cannot clash with the host shader, and parallax gets
			// an explicit nativeView parameter in place of the pack's viewVector.xy.
			String helpers = (parts.rotation + "\n" + parts.waves + "\n" + parts.parallax)
					.replaceAll("\\brmatrix\\b", PREFIX + "rotation")
					.replaceAll("\\bfunWaterWaves\\b", PREFIX + "height")
					.replaceAll("\\bfunWaterParallax\\s*\\(\\s*vec3\\s+pos\\s*,\\s*bool\\s+iswater\\s*\\)",
							PREFIX + "parallax(vec3 pos,bool iswater,vec2 nativeView)")
					.replaceAll("\\bviewVector\\s*\\.\\s*xy\\b", "nativeView")
					.replaceAll("\\bnoisetex\\b", "BloodNativeNoise")
					.replaceAll("\\btexture2D\\b", "texture");
			return new Motion(padding, helpers, parts.signature);
		}

		private record Parts(String rotation, String waves, String parallax, double height, String signature) {}

		/**
		 * Returns null unless main calls parallax then bump in the exact form, rmatrix is exactly
		 * the rotation, wave size and height literals each appear once, and both helpers equal the
		 * expected templates after normalisation.
		 */
		private static Parts parts(String fragment) {
			if (!effective(fragment)) return null;
			String source = clean(fragment);
			String main = function(source, "main", "void");
			String rotation = function(source, "rmatrix", "mat2");
			String waves = function(source, "funWaterWaves", "float");
			String parallax = function(source, "funWaterParallax", "vec3");
			if (main == null || rotation == null || waves == null || parallax == null) return null;
			if (!syntax(main).contains(syntax("vec3 waterpos=worldpos;waterpos=funWaterParallax(waterpos,isWater);"
					+ "vec3 bump=funWaterBump(waterpos.xz-waterpos.y,isWater);"))) return null;
			if (!syntax(rotation).equals(syntax("mat2 rmatrix(float rad){return mat2(vec2(cos(rad),-sin(rad)),"
					+ "vec2(sin(rad),cos(rad)));}"))) return null;
			var size0 = Pattern.compile("\\bcoord0\\s*\\*=\\s*(" + NUMBER + ")\\s*;").matcher(waves);
			var size1 = Pattern.compile("\\bcoord1\\s*\\*=\\s*(" + NUMBER + ")\\s*;").matcher(waves);
			var height = Pattern.compile("\\bpos\\s*\\.\\s*xz\\s*\\+=\\s*\\(\\s*getwave\\s*\\*\\s*"
					+ "viewVector\\s*\\.\\s*xy\\s*\\)\\s*\\*\\s*(" + NUMBER + ")\\s*;").matcher(parallax);
			if (!size0.find() || !size1.find() || !height.find()) return null;
			String sizeLiteral = size0.group(1), heightLiteral = height.group(1);
			double frequency = number(sizeLiteral), strength = number(heightLiteral);
			// Both coordinate scales must parse to the same value, so `4` and `4.0` agree, and a
			// second scale or height statement rejects the source.
			if (!(frequency > 0 && Double.isFinite(frequency)) || frequency != number(size1.group(1))
					|| !(strength > 0 && Double.isFinite(strength))
					|| size0.find() || size1.find() || height.find()) return null;
			String expectedWaves = ShaderAssets.source("compatibility/pack/sildur/expected_water_waves.glsl")
					.replace("SIZE", sizeLiteral);
			String expectedParallax = "vec3 funWaterParallax(vec3 pos,bool iswater){float getwave="
					+ "funWaterWaves(pos.xz-pos.y,iswater);pos.xz+=(getwave*viewVector.xy)*"
					+ heightLiteral + ";return pos;}";
			if (!syntax(waves).equals(syntax(expectedWaves))
					|| !syntax(parallax).equals(syntax(expectedParallax))) return null;
			// The signature is the normalised concatenation of all three helpers and is what
			// acceptsNativeFragment compares against.
			return new Parts(rotation, waves, parallax, strength, syntax(rotation + waves + parallax));
		}

		private static double number(String value) {
			return Double.parseDouble(value.replaceAll("[fF]$", ""));
		}

		private static boolean effective(String source) {
			return source != null && source.length() <= 1 << 20
					&& !Pattern.compile("(?m)^\\s*#(?:if|else|elif|endif|include|define)\\b")
						.matcher(source).find();
		}

		private static String clean(String source) {
			return COMMENTS.matcher(source).replaceAll(" ");
		}

		private static String syntax(String source) {
			// Removes float suffixes, whitespace and literal differences, so `0.50f` and `.5` both
			// become `0.5`.
			source = source.replaceAll("\\btexture2D\\b", "texture")
					.replaceAll("\\b((?:\\d+\\.\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?|\\d+[eE][+-]?\\d+)[fF]\\b", "$1")
					.replaceAll("\\s+", "");
			var numbers = Pattern.compile("(?<![A-Za-z_0-9.])(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"
					+ "(?:[eE][+-]?[0-9]+)?(?![A-Za-z_0-9.])").matcher(source);
			var result = new StringBuilder();
			while (numbers.find()) numbers.appendReplacement(result,
					Double.toString(Double.parseDouble(numbers.group())));
			return numbers.appendTail(result).toString();
		}

		/**
		 * Unlike the outer helper, the return type is given exactly and the parameter list may not
		 * contain parentheses.
		 */
		private static String function(String source, String name, String type) {
			var matcher = Pattern.compile("\\b" + type + "\\s+" + Pattern.quote(name)
					+ "\\s*\\([^()]*\\)\\s*\\{").matcher(source);
			if (!matcher.find()) return null;
			int start = matcher.start(), end = matcher.end(), depth = 1;
			while (end < source.length() && depth != 0) {
				char character = source.charAt(end);
				if (character == '{') depth++;
				else if (character == '}') depth--;
				end++;
			}
			return depth == 0 && !matcher.find() ? source.substring(start, end) : null;
		}
	}

	/**
	 * Normalised signatures of main and funVL in the trace pass (composite) and the consumer pass
	 * (composite1), plus the screen-position expression each one uses.
	 */
	private record SildurVolume(String traceMain, String traceRay, String consumerMain, String consumerRay,
			String traceScreen, String consumerScreen) {
		private static final String PREFIX = "extragore_sildur_volume_";

		/**
		 * Proves that composite writes funVL into buffer3.b and that composite1 adds a funVL
		 * result read from colortex3's blue channel at LOD 1.
		 */
		static SildurVolume prove(ShaderSources sources, String trace, String consumer) {
			String traceSource = clean(trace), consumerSource = clean(consumer);
			String traceMainBody = function(traceSource, "main");
			String consumerMainBody = function(consumerSource, "main");
			String traceRayBody = function(traceSource, "funVL");
			String consumerRayBody = function(consumerSource, "funVL");
			if (traceMainBody == null || consumerMainBody == null
					|| traceRayBody == null || consumerRayBody == null) return null;
			if (!syntax(traceMainBody).contains("vec4buffer3=vec4(0.0,0.0,0.0,1.0);")
					|| !syntax(traceMainBody).contains("buffer3.b=funVL(noise,fragpos1);")
					|| !syntax(traceMainBody).contains("gl_FragData[0]=buffer3;")
					|| !syntax(consumerMainBody).contains("albedo.rgb+=funVL(fragpos1);")) return null;
			if (!syntax(traceRayBody).contains("returnvL*(-fragpos.z*0.00083333);")
					|| !syntax(consumerRayBody).contains("texture2DLod(colortex3,texcoord,1).b")
					|| !syntax(consumerRayBody).contains("returnVLcolor;")) return null;
			String traceScreenValue = screen(traceMainBody), consumerScreenValue = screen(consumerMainBody);
			if (traceScreenValue == null || consumerScreenValue == null) return null;
			// colortex3 must not be read anywhere except through the volume channels.
			for (var program : sources.programs()) {
				String text = clean(program.fragment());
				// Only the sampler declaration and LOD reads of the g or b channel are stripped,
				// so a pack read of the r channel rejects the volume; buildTrace writes buffer3.r
				// and buildConsumer reads r.
				text = text.replaceAll("\\buniform\\s+sampler2D\\s+colortex3\\s*;", "");
				text = text.replaceAll("\\btexture2DLod\\s*\\(\\s*colortex3\\s*,[^;]*?\\)\\s*\\.[gb]\\b", "");
				if (Pattern.compile("\\bcolortex3\\b").matcher(text).find()) return null;
			}
			return new SildurVolume(signature(traceMainBody), signature(traceRayBody),
					signature(consumerMainBody), signature(consumerRayBody),
					traceScreenValue, consumerScreenValue);
		}

		/**
		 * Both main and funVL must match the trace signatures; consumer below does the same for
		 * the consumer pass.
		 */
		boolean trace(String fragment) {
			String source = clean(fragment);
			return traceMain.equals(signature(function(source, "main")))
					&& traceRay.equals(signature(function(source, "funVL")));
		}

		boolean consumer(String fragment) {
			String source = clean(fragment);
			return consumerMain.equals(signature(function(source, "main")))
					&& consumerRay.equals(signature(function(source, "funVL")));
		}

		/**
		 * Adds a statement right after the pack's buffer3.b write that fills buffer3.r with the
		 * prefixed trace result; null if that statement is not found.
		 */
		String buildTrace(String fragment) {
			String source = clean(fragment);
			String main = function(source, "main");
			String changed = main.replaceFirst("(buffer3\\s*\\.\\s*b\\s*=\\s*funVL\\s*\\(\\s*noise\\s*,"
					+ "\\s*fragpos1\\s*\\)\\s*;)", "$1\nbuffer3.r="+PREFIX+"trace(noise,fragpos1,buffer3.b);");
			if (changed.equals(main)) return null;
			String helper = ShaderAssets.source("compatibility/pack/sildur/volume_trace.glsl")
					.formatted(inputs(source), input(traceScreen));
			return source.replace(main, helper + changed);
		}

		/**
		 * Copies funVL as a prefixed `own` variant reading the r channel instead of b, and wraps
		 * the consumer's addition in the prefixed correction; null if either rewrite matches
		 * nothing.
		 */
		String buildConsumer(String fragment) {
			String source = clean(fragment);
			String main = function(source, "main"), ray = function(source, "funVL");
			if (main == null || ray == null) return null;
			String own = ray.replaceFirst("\\bfunVL\\s*\\(", PREFIX+"own(")
					.replaceFirst("(\\b(?:texture2DLod|textureLod)\\s*\\(\\s*colortex3\\s*,\\s*"
							+ "texcoord\\s*,\\s*1(?:\\.0)?\\s*\\)\\s*\\.)b\\b", "$1r");
			if (own.equals(ray)) return null;
			String changed = main.replaceFirst(
					"albedo\\s*\\.\\s*rgb\\s*\\+=\\s*funVL\\s*\\(\\s*fragpos1\\s*\\)\\s*;",
					"albedo.rgb+="+PREFIX+"correct(funVL(fragpos1),fragpos1);");
			if (changed.equals(main)) return null;
			String helper = ShaderAssets.source("compatibility/pack/sildur/volume_consumer.glsl")
					.formatted(inputs(source), input(consumerScreen), own);
			return source.replace(main, helper + changed);
		}

		private static String inputs(String source) {
			return Pattern.compile("\\buniform\\s+int\\s+BloodWaterActive\\s*;").matcher(source).find()
					? "" : ShaderAssets.source("compatibility/pack/sildur/volume_inputs.glsl");
		}

		private static String input(String screen) {
			return ShaderAssets.source("compatibility/pack/sildur/volume_input.glsl").replace("SCREEN", screen);
		}

		/**
		 * Accepts only the jittered form, returning its screen coordinate, or `texcoord,depth1`,
		 * returning `texcoord`; any other fragpos1 initializer gives null.
		 */
		private static String screen(String main) {
			String expression = unique(main, "\\bvec3\\s+fragpos1\\s*=\\s*utilScreenSpace\\s*"
					+ "\\(\\s*vec3\\s*\\(([^;]+)\\)\\s*\\)\\s*;");
			if (expression == null) return null;
			String compact = syntax(expression);
			if (compact.equals("gl_FragCoord.xy*texelSize-offsets[framemod8]*texelSize*0.5,"
					+ "texture2D(depthtex1,gl_FragCoord.xy*texelSize).x")) {
				return "gl_FragCoord.xy*texelSize-offsets[framemod8]*texelSize*0.5";
			}
			return compact.equals("texcoord,depth1") ? "texcoord" : null;
		}
	}

	/**
	 * Proves composite1's underwater fog call and fog function have the expected shape, then
	 * rewrites them so fog is computed from the pre-gamma scene colour captured in main.
	 */
	private static final class SildurCompositeWater {
		private static final String PREFIX = "extragore_sildur_own_water_";
		private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\\r\\n]*", Pattern.DOTALL);
		private static final String NUMBER = "(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?[fF]?";
		private static final Pattern FOG_CALL = Pattern.compile("\\balbedo\\s*\\.\\s*rgb\\s*=\\s*"
				+ "funFog\\s*\\(\\s*albedo\\s*\\.\\s*rgb\\s*,\\s*fragpos1\\s*\\)\\s*;");
		/**
		 * Matches the fog function's own re-read of the scene with gamma 2.2; build replaces it
		 * with the inputColor parameter.
		 */
		private static final Pattern FOG_INPUT = Pattern.compile("\\bpow\\s*\\(\\s*(?:texture2D|texture)\\s*\\("
				+ "\\s*colortex4\\s*,\\s*texcoord\\s*\\.\\s*xy\\s*\\)\\s*\\.\\s*rgb\\s*,\\s*vec3\\s*\\(\\s*2\\.2[fF]?\\s*\\)\\s*\\)");
		private static final Pattern SCENE_READ = Pattern.compile("\\bvec4\\s+albedo\\s*=\\s*"
				+ "(?:texture2D|texture)\\s*\\(\\s*colortex4\\s*,\\s*texcoord\\s*\\.\\s*xy\\s*\\)\\s*;");

		record Contract(String fogSignature, String ownScreenPosition, boolean volume) {
			/**
			 * Re-proves the given fragment and requires the same fog signature and screen position
			 * as at configure time, so a different program gets null.
			 */
			String build(String fragment) {
				var actual = prove(fragment, volume);
				if (actual == null || !fogSignature.equals(actual.fogSignature)
						|| !ownScreenPosition.equals(actual.ownScreenPosition)) return null;
				String source = clean(fragment), fog = function(source, "funFog", "vec3");
				String main = function(source, "main", "void");
				Matcher call = FOG_CALL.matcher(main);
				if (!call.find()) return null;
				String changed = main.substring(0, call.start())
						+ "albedo.rgb=" + PREFIX + "correct(funFog(albedo.rgb,fragpos1),albedo.rgb,"
						+ PREFIX + "input,fragpos1);" + main.substring(call.end());
				var scene = SCENE_READ.matcher(changed);
				if (!scene.find()) return null;
				int inputAt = scene.end();
				if (scene.find()) return null;
				// The captured input sits right after the single scene read, before the gamma pow
				// changes albedo.
				changed = changed.substring(0, inputAt)
						+ "\nvec3 " + PREFIX + "input=albedo.rgb;\n" + changed.substring(inputAt);
				// The explicit copy takes the scene colour as a parameter instead of reading
				// colortex4 itself.
				String explicit = fog.replaceFirst("\\bfunFog\\s*\\(\\s*vec3\\s+albedo\\s*,"
						+ "\\s*vec3\\s+fragpos\\s*\\)", PREFIX + "fog(vec3 albedo,vec3 fragpos,vec3 inputColor)");
				explicit = FOG_INPUT.matcher(explicit).replaceFirst("inputColor");
				String helper = ShaderAssets.source("compatibility/pack/sildur/own_water_declarations.glsl")
						.formatted(explicit, ShaderAssets.source("compatibility/pack/sildur/own_water_correction.glsl")
						.replace("OWN_SCREEN_POSITION", ownScreenPosition));
				int start = source.indexOf(main);
				return source.substring(0, start) + helper + "\n" + changed
						+ source.substring(start + main.length());
			}
		}

		static Contract prove(String fragment, boolean volume) {
			// Already rewritten sources, recognised by BloodWater names or the prefix, are
			// rejected.
			if (!effective(fragment) || fragment.contains("BloodWater") || fragment.contains(PREFIX)) return null;
			String source = clean(fragment), main = function(source, "main", "void");
			String fog = function(source, "funFog", "vec3");
			if (main == null || fog == null || function(source, "utilScreenSpace", "vec3") == null) return null;
			// Without a proven volume, a funVL call in main would need the volume rewrite, so the
			// fog contract is refused.
			if (!volume && Pattern.compile("\\bfunVL\\s*\\(").matcher(main).find()) return null;
			Matcher call = FOG_CALL.matcher(main);
			if (!call.find()) return null;
			int callAt = call.start(), callEnd = call.end();
			if (call.find()) return null;
			// The single fog call must be the body of `if(isEyeInWater==1.0)`.
			if (!syntax(main.substring(0, callAt)).endsWith(syntax("if(isEyeInWater==1.0)"))) return null;
			String prefix = main.substring(main.indexOf('{') + 1, callAt), postfix = main.substring(callEnd);
			// Counts assignments, compound assignments and increments of albedo; exactly 2 means
			// only the scene read and the gamma pow touch albedo before the fog call.
			Matcher writes = Pattern.compile("\\balbedo(?:\\s*\\.\\s*\\w+)?\\s*(?:[+*/-]?=|\\+\\+|--)")
					.matcher(prefix);
			int count = 0;
			while (writes.find()) count++;
			if (count != 2 || !syntax(prefix).contains(syntax("vec4 albedo=texture2D(colortex4,texcoord.xy);"
					+ "albedo.rgb=pow(albedo.rgb,vec3(2.2));"))) return null;
			if (!syntax(postfix).contains(syntax("albedo.rgb=pow(albedo.rgb,vec3(0.454));"))) return null;
			if (!Pattern.compile("(?:gl_FragData\\s*\\[\\s*0\\s*]|iris_FragData0)\\s*=\\s*albedo\\s*;")
					.matcher(postfix).find()) return null;
			String ownScreen = null;
			if (syntax(prefix).contains(syntax("vec3 fragpos1=utilScreenSpace(vec3("
					+ "gl_FragCoord.xy*texelSize-offsets[framemod8]*texelSize*0.5,"
					+ "texture2D(depthtex1,gl_FragCoord.xy*texelSize).x));"))) ownScreen = "gl_FragCoord.xy*texelSize-offsets[framemod8]*texelSize*0.5";
			if (syntax(prefix).contains(syntax("vec3 fragpos1=utilScreenSpace(vec3(texcoord,depth1));"))) {
				// Both screen-position forms present is ambiguous, and the texcoord form also
				// needs depth1 read from depthtex1.
				if (ownScreen != null || !syntax(prefix)
						.contains(syntax("float depth1=texture2D(depthtex1,texcoord.xy).x;"))) return null;
				ownScreen = "texcoord";
			}
			if (ownScreen == null) return null;
			Matcher input = FOG_INPUT.matcher(fog);
			if (!input.find() || input.find()) return null;
			// Captures the two literals in the fogScaling ternary, first the underwater one, then
			// the air one; these are substituted into the expected fog template.
			Matcher scaling = Pattern.compile("float\\s+fogScaling\\s*=\\s*\\(\\s*isEyeInWater\\s*==\\s*"
					+ "1(?:\\.0)?[fF]?\\s*\\)\\s*\\?\\s*\\(\\s*(" + NUMBER + ")\\s*-\\s*"
					+ "1(?:\\.0)?[fF]?\\s*\\)\\s*\\*\\s*11\\.5[fF]?\\s*:\\s*\\(\\s*(" + NUMBER
					+ ")\\s*-\\s*1(?:\\.0)?[fF]?\\s*\\)\\s*\\*\\s*11\\.5[fF]?\\s*;").matcher(fog);
			if (!scaling.find()) return null;
			String underwater = scaling.group(1), air = scaling.group(2);
			if (scaling.find()) return null;
			if (syntax(fog).contains(syntax("fogC=pow(fogFallback*0.7,vec3(3.2));"))) return null;
			// The optional toggle line is carried into the expected template so either variant
			// matches exactly.
			String toggle = syntax(fog).contains(syntax("if(isEyeInWater==1.0)toggleFog=0.0;"))
					? "if(isEyeInWater==1.0)toggleFog=0.0;" : "";
			String expected = ShaderAssets.source("compatibility/pack/sildur/expected_fog.glsl")
					.replace("TOGGLE", toggle)
					.replace("UNDERWATER", underwater)
					.replace("AIR", air);
			if (!syntax(fog).equals(syntax(expected))) return null;
			// The fog signature is stored normalised, so build compares against the same form.
			return new Contract(syntax(fog), ownScreen, volume);
		}

		private static boolean effective(String source) {
			return source != null && source.length() <= 1 << 20
					&& !Pattern.compile("(?m)^\\s*#(?:if|else|elif|endif|include|define)\\b")
						.matcher(source).find();
		}
		private static String clean(String source) { return COMMENTS.matcher(source).replaceAll(" "); }
		/**
		 * Same normalisation as SildurWaterMotion.syntax: texture2D unified, float suffixes and
		 * whitespace removed, literals reformatted through Double.
		 */
		private static String syntax(String source) {
			source = source.replaceAll("\\btexture2D\\b", "texture")
					.replaceAll("\\b((?:\\d+\\.\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?|\\d+[eE][+-]?\\d+)[fF]\\b", "$1")
					.replaceAll("\\s+", "");
			var numbers = Pattern.compile("(?<![A-Za-z_0-9.])(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"
					+ "(?:[eE][+-]?[0-9]+)?(?![A-Za-z_0-9.])").matcher(source);
			var result = new StringBuilder();
			while (numbers.find()) numbers.appendReplacement(result,
					Double.toString(Double.parseDouble(numbers.group())));
			return numbers.appendTail(result).toString();
		}

		private static String function(String source, String name, String type) {
			var matcher = Pattern.compile("\\b" + type + "\\s+" + Pattern.quote(name)
					+ "\\s*\\([^()]*\\)\\s*\\{").matcher(source);
			if (!matcher.find()) return null;
			int start = matcher.start(), end = matcher.end(), depth = 1;
			while (end < source.length() && depth != 0) {
				char character = source.charAt(end);
				if (character == '{') depth++;
				else if (character == '}') depth--;
				end++;
			}
			return depth == 0 && !matcher.find() ? source.substring(start, end) : null;
		}
	}
}
