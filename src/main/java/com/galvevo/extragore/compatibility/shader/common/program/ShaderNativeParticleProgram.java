/*
 * Wraps the shader pack's own particle GL program in a second program so blood particles can be
 * drawn with the pack's shading, plus extra blood inputs, at the point before water rendering. For
 * each ShaderInstance up to four variants are cached: each reads the vertex and fragment sources
 * attached to the instance's GL program, rewrites them by renaming main and adding template GLSL,
 * and relinks with the source's attribute and output locations. draw nests try-with-resources
 * blocks for native textures, the colour target, pack samplers, blood textures, sprite and clip,
 * then draws into the primary target and each distinct alias. It can then repeat the draw into the
 * refraction layer with a capture variant built lazily. A variant is rebuilt when the source
 * program, adapter generation, contract or water provider changes, and close deletes every
 * program.
 */
package com.galvevo.extragore.compatibility.shader.common.program;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderColorTarget;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepthProgram;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderGpuMotion;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.generic.ShaderSceneColorAliases;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

public final class ShaderNativeParticleProgram implements AutoCloseable {
  /**
   * Group 1 captures only the word main so renameMain can swap just those characters. The pattern
   * accepts "main()" and "main(void)" only when an opening brace follows, so a prototype without a
   * body is not counted.
   */
  private static final Pattern MAIN =
      Pattern.compile("\\bvoid\\s+(main)\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
  /**
   * Matches single "out vec4 name;" declarations with an optional precision qualifier. Array
   * outputs and comma lists do not match, so such outputs never become candidates for the primary
   * colour.
   */
  private static final Pattern OUTPUT =
      Pattern.compile(
          "\\bout\\s+(?:(?:lowp|mediump|highp)\\s+)?vec4\\s+([A-Za-z_]\\w*)\\s*;");
  /**
   * Identifier prefixes used by the injected GLSL. Pack sources that already contain any of them
   * are rejected by vertex and fragment, so they cannot clash with the wrapper's own declarations.
   */
  private static final Pattern RESERVED =
      Pattern.compile(
          "\\bBlood(?:Native|Texture|Clip|Motion)\\w*\\b|\\bextragore_(?:native|particle|gpu_motion|"
              + "motion_)\\w*\\b");
  /**
   * Keyed by instance identity, not equals. Each array holds four variant slots indexed by
   * ShaderParticleProgram.variant. At most two instances are kept, because meeting a third one
   * closes and clears them all first.
   */
  private final Map<ShaderInstance, Program[]> programs = new IdentityHashMap<>();
  /**
   * When false, refraction capture runs only while glass rendering is enabled, and fragment skips
   * the adapter's water particle rewrite.
   */
  private final boolean waterEffects;
  /**
   * Counts every buffer draw call: the primary pass, each alias pass and each completed capture
   * pass.
   */
  private long draws;

  public ShaderNativeParticleProgram() {
    this(true);
  }

  public ShaderNativeParticleProgram(boolean waterEffects) {
    this.waterEffects = waterEffects;
  }

  public long draws() {
    return draws;
  }

  public boolean available(ShaderInstance shader) {
    // Looking the program up may compile and link it. An id of 0 marks a stored placeholder from a
    // failed build.
    return shader != null && program(shader).id != 0;
  }

  public void prepare(ShaderInstance shader) {
    if (shader == null) {
      return;
    }
    var program = program(shader);
    // Builds the capture variant ahead of the first draw under the same condition draw uses.
    // prepareCapture makes only one attempt per Program, so repeated calls cost only the lookup.
    if (program.id != 0
        && (waterEffects || ShaderPipeline.glassRenderingEnabled())
        && ShaderWaterDepthProgram.captureSupported()) {
      prepareCapture(program);
    }
  }

  public void draw(
      VertexBuffer buffer,
      org.joml.Matrix4f modelView,
      org.joml.Matrix4f projection,
      ShaderInstance shader,
      double originX,
      double originY,
      double originZ) {
    // A depth texture of 0 means no water depth was captured. Drawing would then bind texture 0 to
    // the water sampler, so the method stops here instead.
    int waterDepth = ShaderPipeline.nativeWaterDepth();
    if (waterDepth == 0) {
      throw new IllegalStateException("Native depth before water rendering is unavailable");
    }
    // May rebuild the variant if the source program, generation, contract or provider changed
    // since the last draw.
    var program = program(shader);
    if (program.id == 0) {
      throw new IllegalStateException("Native water particle adapter unavailable");
    }

    // Resources close in reverse order: clip, sprite, textures and pack samplers are restored
    // before the colour target and native textures. The sprite is bound first, as the clip may
    // take its location 5.
    try (var ignored = ShaderNativeTextures.begin()) {
      ShaderParticleProgram.configure(shader, modelView, projection);
      shader.m_173363_();
      try (var target = ShaderColorTarget.begin()) {
        // Textures, parameters and the uniform copy all use glUniform*, which acts on the current
        // program, so they must come after this switch. The finally block switches back to the
        // instance's own program id.
        GlStateManager._glUseProgram(program.id);
        program.uniforms.copy();
        try (var pack = program.packSamplers.bind();
             var textures = new Textures(program, waterDepth);
             var sprite =
                 ShaderParticleProgram.ClipInput.bind(
                     5, program.sprite, program.slot5Type);
             var clip =
                 ShaderParticleProgram.ClipInput.bind(
                     program.clip, program.slot4Type)) {
          // Called after Textures has bound its units, so the sampler unit uniforms and these
          // parameters are both in place before the draw.
          parameters(program, modelView, originX, originY, originZ);
          buffer.m_166882_();
          draws++;
          // Each alias is drawn into once when it is non-zero, differs from the primary and did
          // not appear earlier in the array. Example: with aliases {0, 7, primary, 7, 9}, only 7
          // and 9 get extra draws, so draws grows by 3 counting the first pass.
          int primary = ShaderSceneColorTarget.currentColorTexture();
          int[] aliases = ShaderSceneColorAliases.targets(primary);
          if (aliases.length != 0) {
            // Runs once before the loop. The same sceneTextures array is then passed to every
            // alias target begin call.
            ShaderSceneColorTarget.sampledTextures(
                program.id, program.sceneSamplers, program.sceneTextures);
            int depth = ShaderPipeline.opaqueDepthTexture();
            for (int i = 0; i < aliases.length; i++) {
              int alias = aliases[i];
              if (alias == 0 || alias == primary) {
                continue;
              }
              boolean duplicate = false;
              for (int j = 0; j < i; j++) {
                if (aliases[j] == alias) {
                  duplicate = true;
                  break;
                }
              }
              if (duplicate) {
                continue;
              }
              try (var extra =
                  ShaderSceneColorTarget.begin(alias, depth, program.sceneTextures)) {
                // A null target means begin could not set up this alias, so the alias is skipped
                // rather than drawn.
                if (extra != null) {
                  buffer.m_166882_();
                  draws++;
                }
              }
            }
          }
        }
        // Runs after the inner try has closed, so pack samplers, textures, sprite and clip are
        // restored before captureRefraction binds its own set. It is still inside the colour
        // target block.
        if (waterEffects || ShaderPipeline.glassRenderingEnabled()) {
          captureRefraction(
              program, buffer, waterDepth, modelView, originX, originY, originZ);
        }
      } finally {
        GlStateManager._glUseProgram(shader.m_108943_());
        shader.m_173362_();
      }
    }
  }

  /**
   * Sends the origin as a vec4 with w = 0, and the alpha from RenderSystem's shader colour.
   * Example: origin (10.5, 64, -3) with shader colour alpha 0.5 gives BloodMotionOrigin (10.5, 64,
   * -3, 0) and BloodNativeAlpha 0.5. The model-view and water-eye uniforms are set only when the
   * wrapper kept them (location >= 0).
   */
  private static void parameters(
      Program program, org.joml.Matrix4f modelView, double originX, double originY, double originZ) {
    GL20.glUniform4f(
        program.origin, (float) originX, (float) originY, (float) originZ, 0f);
    GL20.glUniform1f(program.opacity, RenderSystem.getShaderColor()[3]);
    if (program.modelView >= 0) {
      try (var stack = MemoryStack.stackPush()) {
        // JOML writes the matrix column-major into the 16-float stack buffer, which matches
        // transpose = false.
        GL20.glUniformMatrix4fv(program.modelView, false, modelView.get(stack.mallocFloat(16)));
      }
    }
    if (program.waterEye >= 0) {
      // Sends 1 when the fog type returned by this call chain is WATER, and 0 otherwise.
      GL20.glUniform1i(
          program.waterEye,
          Minecraft.m_91087_().f_91063_.m_109153_().m_167685_()
                  == net.minecraft.world.level.material.FogType.WATER
              ? 1
              : 0);
    }
  }

  private void captureRefraction(
      Program parent,
      VertexBuffer buffer,
      int waterDepth,
      org.joml.Matrix4f modelView,
      double originX,
      double originY,
      double originZ) {
    // Every exit that skips target.complete() calls invalidateRefraction: no capture support, no
    // capture program, no target, or a runtime failure.
    if (!ShaderWaterDepthProgram.captureAvailable()) {
      ShaderLayer.invalidateRefraction();
      return;
    }
    prepareCapture(parent);
    var program = parent.capture;
    if (program == null) {
      ShaderLayer.invalidateRefraction();
      return;
    }

    // The current program is read back from GL rather than assumed. The finally block restores it
    // even when the capture throws.
    int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    try {
      try (var target = ShaderLayer.beginRefraction()) {
        if (target == null) {
          ShaderLayer.invalidateRefraction();
          return;
        }
        GlStateManager._glUseProgram(program.id);
        program.uniforms.copy();
        try (var pack = program.packSamplers.bind();
             var textures = new Textures(program, waterDepth);
             var sprite =
                 ShaderParticleProgram.ClipInput.bind(
                     5, program.sprite, program.slot5Type);
             var clip =
                 ShaderParticleProgram.ClipInput.bind(
                     program.clip, program.slot4Type)) {
          parameters(program, modelView, originX, originY, originZ);
          buffer.m_166882_();
          draws++;
          target.complete();
        }
      }
    } catch (RuntimeException unavailable) {
      ShaderLayer.invalidateRefraction();
      program.close();
      parent.capture = null;
      LogUtils.getLogger()
          .warn(
              "Extra Gore restored native translucent rendering after blood capture failed: {}",
              unavailable.getMessage());
    } finally {
      GlStateManager._glUseProgram(previous);
    }
  }

  /**
   * Makes one attempt per parent. On failure it logs and leaves capture null, so captureRefraction
   * then only invalidates the layer.
   */
  private void prepareCapture(Program parent) {
    if (parent.captureAttempted) {
      return;
    }
    parent.captureAttempted = true;
    try {
      parent.capture = create(parent.source, true);
    } catch (RuntimeException unsupported) {
      LogUtils.getLogger()
          .warn(
              "Extra Gore could not capture native blood for translucent ordering: {}",
              unsupported.getMessage());
    }
  }

  private Program program(ShaderInstance shader) {
    var variants = programs.get(shader);
    if (variants == null) {
      // Closing all cached programs before adding a third instance keeps the map at two entries at
      // most.
      if (programs.size() >= 2) {
        close();
      }
      variants = new Program[4];
      programs.put(shader, variants);
    }
    // Starts with retryAbsorption true, which allows one rebuild without a water provider if
    // creation fails.
    return program(shader.m_108943_(), variants, true);
  }

  private Program program(int source, Program[] variants, boolean retryAbsorption) {
    // A slot built from another source program or an older adapter generation invalidates all four
    // slots at once.
    for (var previous : variants) {
      if (previous != null
          && (previous.source != source || previous.generation != ShaderAdapters.generation())) {
        close(variants);
        break;
      }
    }
    int provider = waterProvider();
    int variant =
        ShaderParticleProgram.variant(
            provider, ShaderAdapters.current().nativeWaterSamplingReady());
    var previous = variants[variant];
    // A cached variant is reused only if it was built from the same source, under a matching
    // contract, and with the same water provider.
    if (previous != null
        && previous.source == source
        && previous.contract.matches(false)
        && previous.provider == provider) {
      return previous;
    }
    if (previous != null) {
      previous.close();
      variants[variant] = null;
    }

    // The contract is captured before creation. If it no longer matches afterwards, every slot is
    // cleared before the new result is stored.
    var before = ShaderParticleProgram.Contract.capture();
    Program result;
    try {
      result = create(source);
    } catch (RuntimeException failure) {
      LogUtils.getLogger()
          .warn(
              "Extra Gore could not adapt the native particle program used before water rendering",
              failure);
      // With water effects on and a provider present, the adapter is told scattering failed. If
      // waterProvider() then returns 0, one retry is made with retryAbsorption false, so recursion
      // goes at most one level deeper.
      if (waterEffects && provider != 0 && retryAbsorption) {
        ShaderAdapters.current().preWaterScatteringFailed();
        if (!before.matches(false)) {
          close(variants);
        }
        if (waterProvider() == 0) {
          return program(source, variants, false);
        }
      }
      // The placeholder has id 0, so available returns false and draw throws. It stays cached, so
      // the build is not retried until the source, generation, contract or provider changes.
      result = new Program(source, 0, -1, -1, GL11.GL_FLOAT, GL11.GL_FLOAT, null);
    }

    if (!before.matches(false)) {
      close(variants);
    }
    // The slot is recomputed from the result's own provider and contract, which may differ from
    // the lookup slot if state changed during creation. The new result replaces any occupant.
    variant =
        ShaderParticleProgram.variant(result.provider, result.contract.waterSampling());
    if (variants[variant] != null) {
      variants[variant].close();
    }
    variants[variant] = result;
    return result;
  }

  /**
   * Returns 0 when the adapter offers neither a pre-water noise texture nor native sampler names.
   * Otherwise it returns the adapter's pre-water uniform source.
   */
  private static int waterProvider() {
    var adapter = ShaderAdapters.current();
    return adapter.preWaterNoiseTexture() == 0 && adapter.nativeSamplerNames().length == 0
        ? 0
        : adapter.preWaterUniformSource();
  }

  private Program create(int source) {
    return create(source, false);
  }

  private Program create(int source, boolean refraction) {
    int candidate = 0;
    int vertex = 0;
    int fragment = 0;
    try (var stack = MemoryStack.stackPush()) {
      // The buffer is sized from the attached-shader count. If several shaders of one kind are
      // attached, only the last source read is kept, and any other stage kind is rejected.
      var attached = stack.mallocInt(GL20.glGetProgrami(source, GL20.GL_ATTACHED_SHADERS));
      GL20.glGetAttachedShaders(source, null, attached);
      String vertexSource = null;
      String fragmentSource = null;
      for (int i = 0; i < attached.remaining(); i++) {
        int stage = attached.get(i);
        int kind = GL20.glGetShaderi(stage, GL20.GL_SHADER_TYPE);
        if (kind == GL20.GL_VERTEX_SHADER) {
          vertexSource = GL20.glGetShaderSource(stage);
        } else if (kind == GL20.GL_FRAGMENT_SHADER) {
          fragmentSource = GL20.glGetShaderSource(stage);
        } else {
          throw new IllegalStateException("Unsupported native particle geometry stage");
        }
      }
      if (vertexSource == null || fragmentSource == null) {
        throw new IllegalStateException("Native particle sources unavailable");
      }

      // The primary output is the one out vec4 that the source program places at location 0.
      // Example: outputs {color, data} at locations 0 and 1 give "color". Two outputs at 0 throw,
      // and none at 0 throws. Inactive outputs report -1 and are skipped.
      var outputs = outputs(fragmentSource);
      String primary = null;
      for (String output : outputs) {
        if (GL30.glGetFragDataLocation(source, output) == 0) {
          if (primary != null) {
            throw new IllegalStateException("Ambiguous native particle output zero");
          }
          primary = output;
        }
      }
      if (primary == null) {
        throw new IllegalStateException("Native color output is not a scalar vec4");
      }
      // A non-zero fragment data index on the primary output means dual-source blending. The
      // capture rejects that because it puts its own output at location 1.
      if (refraction && GL33.glGetFragDataIndex(source, primary) != 0) {
        throw new IllegalStateException(
            "Private blood capture cannot use dual source blending");
      }

      vertex = compile(GL20.GL_VERTEX_SHADER, vertex(vertexSource));
      String wrapped = fragment(fragmentSource, primary, waterEffects);
      fragment = compile(GL20.GL_FRAGMENT_SHADER, refraction ? refractionFragment(wrapped, primary) : wrapped);
      candidate = GL20.glCreateProgram();
      GL20.glAttachShader(candidate, vertex);
      GL20.glAttachShader(candidate, fragment);

      // Indexed by attribute location and sized to the GL attribute limit. reserveAttribute reads
      // it to choose locations for the two blood attributes.
      var occupied = new boolean[GL11.glGetInteger(GL20.GL_MAX_VERTEX_ATTRIBS)];
      var size = stack.mallocInt(1);
      var type = stack.mallocInt(1);
      int slot4Type = GL11.GL_FLOAT;
      int slot5Type = GL11.GL_FLOAT;
      // Each active non-built-in attribute keeps its source location in the wrapper. Locations 0
      // to 3 must use the names ShaderFragment.input gives. The types found at locations 4 and 5
      // are kept so the clip and sprite inputs can be bound to match.
      int count = GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES);
      for (int i = 0; i < count; i++) {
        String name = GL20.glGetActiveAttrib(source, i, size, type);
        int location = GL20.glGetAttribLocation(source, name);
        if (location < 0 || name.startsWith("gl_")) {
          continue;
        }
        if (size.get(0) != 1 || !ShaderParticleProgram.singleLocationAttribute(type.get(0))) {
          throw new IllegalStateException("Unsupported native particle attribute: " + name);
        }
        if (location < 4 && !name.equals(ShaderFragment.input(location))) {
          throw new IllegalStateException("Unsupported native particle attribute mapping: " + name);
        }
        occupied[location] = true;
        if (location == 4) {
          slot4Type = type.get(0);
        }
        if (location == 5) {
          slot5Type = type.get(0);
        }
        GL20.glBindAttribLocation(candidate, location, name);
      }

      // Binds the four standard input names to locations 0 to 3 even when the pack does not use
      // them, matching the check above.
      for (int i = 0; i < 4; i++) {
        GL20.glBindAttribLocation(candidate, i, ShaderFragment.input(i));
      }
      // reserveAttribute receives the occupied map plus 4 for BloodClip or 5 for BloodWaterSprite.
      // The locations it returns are checked again after linking.
      int clip = ShaderParticleProgram.reserveAttribute(occupied, 4);
      GL20.glBindAttribLocation(candidate, clip, "BloodClip");
      int sprite = ShaderParticleProgram.reserveAttribute(occupied, 5);
      GL20.glBindAttribLocation(candidate, sprite, "BloodWaterSprite");
      // Output locations are copied from the source program. The capture variant keeps only the
      // primary and puts BloodRefractionDepth at location 1.
      for (String output : outputs) {
        if (refraction && !output.equals(primary)) {
          continue;
        }
        int location = GL30.glGetFragDataLocation(source, output);
        if (location >= 0) {
          GL30.glBindFragDataLocation(candidate, location, output);
        }
      }
      if (refraction) {
        GL30.glBindFragDataLocation(candidate, 1, "BloodRefractionDepth");
      }
      GL20.glLinkProgram(candidate);
      if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0) {
        throw new IllegalStateException(GL20.glGetProgramInfoLog(candidate));
      }
      // Bindings take effect only at link time, so the linked locations are read back. Any
      // difference from what draw binds is treated as a failure.
      if (GL30.glGetFragDataLocation(candidate, primary) != 0
          || GL20.glGetAttribLocation(candidate, "BloodClip") != clip
          || GL20.glGetAttribLocation(candidate, "BloodWaterSprite") != sprite
          || (refraction
              && GL30.glGetFragDataLocation(candidate, "BloodRefractionDepth") != 1)) {
        throw new IllegalStateException("Native particle wrapper locations changed");
      }
      int provider = waterProvider();
      // If the rewritten fragment still samples the noise uniform without a water provider,
      // Textures could bind nothing valid to it, so creation fails here.
      if (GL20.glGetUniformLocation(candidate, "BloodNativeWaterNoise") >= 0 && provider == 0) {
        throw new IllegalStateException("Native water scattering provider unavailable");
      }

      var result =
          new Program(
              source,
              candidate,
              clip,
              sprite,
              slot4Type,
              slot5Type,
              new ShaderUniforms(source, candidate, provider));
      // After detaching, the finally block deletes both shader objects while the linked program
      // stays usable. Setting candidate to 0 stops the finally block from deleting the returned
      // program.
      GL20.glDetachShader(candidate, vertex);
      GL20.glDetachShader(candidate, fragment);
      candidate = 0;
      return result;
    } finally {
      if (candidate != 0) {
        GL20.glDeleteProgram(candidate);
      }
      if (vertex != 0) {
        GL20.glDeleteShader(vertex);
      }
      if (fragment != 0) {
        GL20.glDeleteShader(fragment);
      }
    }
  }

  static String vertex(String source) {
    var clean = clean(source);
    // Comments are blanked first, so identifiers and declarations inside comments affect none of
    // the checks or rewrites below.
    if (RESERVED.matcher(clean).find()) {
      throw new IllegalArgumentException("Native vertex reserves blood inputs");
    }
    var color =
        Pattern.compile("\\bin\\s+vec4\\s+iris_Color\\s*;").matcher(clean);
    var uv = Pattern.compile("\\bin\\s+vec2\\s+iris_UV0\\s*;").matcher(clean);
    var position =
        Pattern.compile("\\bin\\s+vec3\\s+iris_Position\\s*;").matcher(clean);
    if (!color.find() || !uv.find() || !position.find()) {
      throw new IllegalArgumentException("Native particle vertex inputs unavailable");
    }
    // Every use of iris_Color is renamed. The declaration, now renamed too, is then turned back
    // into the iris_Color input plus a plain global vec4 BloodNativeOpaqueColor.
    source = clean.replaceAll("\\biris_Color\\b", "BloodNativeOpaqueColor")
        .replaceFirst(
            "\\bin\\s+vec4\\s+BloodNativeOpaqueColor\\s*;",
            "in vec4 iris_Color;\nvec4 BloodNativeOpaqueColor;");
    String lightInput = "";
    var light = Pattern.compile("\\bin\\s+ivec2\\s+iris_UV2\\s*;").matcher(clean);
    // An ivec2 iris_UV2 input is declared through LIGHT_INPUT when the pack does not declare one.
    // If the pack uses iris_UV2 under another declaration, adding it would clash, so that case is
    // rejected.
    if (!light.find()) {
      if (Pattern.compile("\\biris_UV2\\b").matcher(clean).find()) {
        throw new IllegalArgumentException("Unsupported native particle light input");
      }
      lightInput = "in ivec2 iris_UV2;\n";
    }
    var renamed = renameMain(source, "extragore_native_vertex");
    return renamed + ShaderAssets.source("compatibility/common/native_particle_vertex.glsl")
        .replace("${GPU_MOTION}", ShaderGpuMotion.source())
        .replace("${LIGHT_INPUT}", lightInput);
  }

  static String fragment(String source, String primary) {
    return fragment(source, primary, true);
  }

  static String fragment(String source, String primary, boolean waterEffects) {
    var clean = clean(source);
    // The primary must be one of the declared scalar vec4 outputs, and no reserved blood names may
    // already appear.
    if (RESERVED.matcher(clean).find() || !outputs(clean).contains(primary)) {
      throw new IllegalArgumentException("Unsupported native color output");
    }
    clean = clean(ShaderAdapters.current().preTranslucentParticleFragment(clean, waterEffects));
    // Declares the BloodNativeWaterDepth sampler only when the adapter's rewrite did not, so it is
    // never declared twice.
    String waterDepth =
        Pattern.compile("\\buniform\\s+sampler2D\\s+BloodNativeWaterDepth\\s*;")
                .matcher(clean)
                .find()
            ? ""
            : "\nuniform sampler2D BloodNativeWaterDepth;\n";
    var renamed = renameMain(clean, "extragore_native_fragment");
    var nativeMain =
        Pattern.compile("\\bvoid\\s+extragore_native_fragment\\s*\\(").matcher(renamed);
    if (!nativeMain.find()) {
      throw new IllegalArgumentException("Native particle material entry unavailable");
    }
    // The inputs template is inserted just before the renamed main, so that function body can see
    // its declarations. The wrapper template is appended at the end with PRIMARY_OUTPUT replaced.
    renamed =
        renamed.substring(0, nativeMain.start())
            + ShaderAssets.source("compatibility/common/native_particle_fragment_inputs.glsl")
            + renamed.substring(nativeMain.start());
    String wrapped =
        renamed
            + waterDepth
            + ShaderAssets.source("compatibility/common/native_particle_fragment.glsl")
                .replace("${PRIMARY_OUTPUT}", primary);
    return waterEffects ? ShaderAdapters.current().waterParticleFragment(wrapped) : wrapped;
  }

  static String refractionFragment(String wrapped, String primary) {
    if (wrapped.contains("BloodRefractionDepth")
        || !outputs(wrapped).contains(primary)) {
      throw new IllegalArgumentException("Unsupported private blood outputs");
    }
    var captured = ShaderWaterDepthProgram.fragment(wrapped);
    var output =
        Pattern.compile(
                "\\b(?:(?:lowp|mediump|highp)\\s+)?vec4\\s+"
                    + Pattern.quote(primary)
                    + "\\s*;")
            .matcher(captured);
    if (!output.find()) {
      throw new IllegalArgumentException("Native blood color declaration unavailable");
    }
    // Prefixes "out " to the single matching declaration. Example: "highp vec4 color;" becomes
    // "out highp vec4 color;". A second match is rejected as ambiguous.
    int start = output.start();
    if (output.find()) {
      throw new IllegalArgumentException("Ambiguous native blood color declaration");
    }
    captured = captured.substring(0, start) + "out " + captured.substring(start);
    return renameMain(captured, "extragore_refraction_capture")
        + ShaderAssets.source("compatibility/common/native_particle_refraction.glsl")
            .replace("${PRIMARY_OUTPUT}", primary);
  }

  /**
   * Returns the names in source order, with comments ignored. Duplicate declarations appear twice.
   */
  static List<String> outputs(String source) {
    var result = new ArrayList<String>();
    var matcher = OUTPUT.matcher(clean(source));
    while (matcher.find()) {
      result.add(matcher.group(1));
    }
    return result;
  }

  /**
   * Requires exactly one main definition and replaces only its name. Example: "void main(void) {"
   * becomes "void extragore_native_vertex(void) {".
   */
  private static String renameMain(String source, String replacement) {
    var matcher = MAIN.matcher(source);
    if (!matcher.find()) {
      throw new IllegalArgumentException("Native shader main unavailable");
    }
    int start = matcher.start(1);
    int end = matcher.end(1);
    if (matcher.find()) {
      throw new IllegalArgumentException("Multiple native shader main functions");
    }
    return source.substring(0, start) + replacement + source.substring(end);
  }

  // Blanks out comments with spaces so that offsets and line breaks stay intact.
  static String clean(String source) {
    var result = new StringBuilder(source);
    boolean line = false;
    boolean block = false;
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      // At the last character, next is 0, so a trailing "/" cannot start a comment.
      char next = i + 1 < source.length() ? source.charAt(i + 1) : 0;
      if (line) {
        // A line comment ends at either newline character. The newline itself is kept, so line
        // numbers in compile errors stay aligned with the pack's source.
        if (c == '\n' || c == '\r') {
          line = false;
        } else {
          result.setCharAt(i, ' ');
        }
        continue;
      }
      if (block) {
        if (c == '*' && next == '/') {
          result.setCharAt(i, ' ');
          result.setCharAt(++i, ' ');
          block = false;
        } else if (c != '\n' && c != '\r') {
          result.setCharAt(i, ' ');
        }
        continue;
      }
      if (c == '/' && (next == '/' || next == '*')) {
        line = next == '/';
        block = next == '*';
        result.setCharAt(i, ' ');
        result.setCharAt(++i, ' ');
      }
    }
    return result.toString();
  }

  static int compile(int type, String source) {
    int shader = GL20.glCreateShader(type);
    GL20.glShaderSource(shader, source);
    GL20.glCompileShader(shader);
    // A failed shader is deleted before throwing, and the compile log becomes the exception
    // message.
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
      String error = GL20.glGetShaderInfoLog(shader);
      GL20.glDeleteShader(shader);
      throw new IllegalStateException(error);
    }
    return shader;
  }

  @Override
  public void close() {
    // Deletes every variant of every instance, including their capture programs, then forgets the
    // instances.
    for (var variants : programs.values()) {
      close(variants);
    }
    programs.clear();
  }

  private static void close(Program[] variants) {
    for (int i = 0; i < variants.length; i++) {
      if (variants[i] != null) {
        variants[i].close();
        variants[i] = null;
      }
    }
  }

  /**
   * Holds a wrapper program with its uniform locations and sampler layout. An id of 0 marks a
   * placeholder whose locations are all -1 and whose arrays are empty. capture holds the lazily
   * built refraction variant, which this Program owns and deletes.
   */
  private static final class Program {
    final int source;
    final int id;
    final int clip;
    final int sprite;
    final int slot4Type;
    final int slot5Type;
    final int origin;
    final int opacity;
    final int modelView;
    final int waterEye;
    final int atlas;
    final int feedback;
    final int hosts;
    final int water;
    final int noise;
    final int provider;
    final long generation;
    final ShaderParticleProgram.Contract contract;
    final ShaderUniforms uniforms;
    final ShaderNativeTextures.PackSamplers packSamplers;
    final int[] samplers;
    final int[] sceneSamplers;
    final int[] sceneTextures;
    final boolean[] used;
    Program capture;
    boolean captureAttempted;

    Program(
        int source,
        int id,
        int clip,
        int sprite,
        int slot4Type,
        int slot5Type,
        ShaderUniforms uniforms) {
      this.source = source;
      this.id = id;
      this.clip = clip;
      this.sprite = sprite;
      this.slot4Type = slot4Type;
      this.slot5Type = slot5Type;
      this.uniforms = uniforms;
      // Placeholders get no pack samplers. draw throws on id 0 before it would use them.
      this.packSamplers = id == 0 ? null : new ShaderNativeTextures.PackSamplers(id);
      // Snapshots of the provider and generation, which program() and Textures compare with live
      // values to detect stale programs.
      this.provider = waterProvider();
      generation = ShaderAdapters.generation();
      this.contract = ShaderParticleProgram.Contract.capture();
      this.origin = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodMotionOrigin");
      this.opacity = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodNativeAlpha");
      this.modelView = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodModelView");
      this.waterEye = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodWaterEye");
      this.atlas = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodTexture");
      this.feedback =
          id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodMotionFeedback");
      this.hosts = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodMotionHosts");
      this.water = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodNativeWaterDepth");
      this.noise = id == 0 ? -1 : GL20.glGetUniformLocation(id, "BloodNativeWaterNoise");
      // Keeps only the pack's own sampler locations by filtering out the five blood samplers.
      // Textures reads these to learn which texture units are already taken.
      this.samplers =
          id == 0
              ? new int[0]
              : java.util.Arrays.stream(ShaderFragment.samplerLocations(id))
                  .filter(location -> location != atlas)
                  .filter(location -> location != feedback && location != hosts)
                  .filter(location -> location != water && location != noise)
                  .toArray();
      // Scratch array, one entry per combined texture unit, cleared and refilled by Textures on
      // every draw.
      this.used =
          new boolean[id == 0 ? 0 : GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)];
      this.sceneSamplers =
          id == 0 ? new int[0] : ShaderSceneColorTarget.samplerLocations(id);
      this.sceneTextures = new int[sceneSamplers.length];
    }

    void close() {
      if (capture != null) {
        capture.close();
        capture = null;
      }
      if (id != 0) {
        GL20.glDeleteProgram(id);
      }
    }
  }

  /**
   * Finds texture units not used by the pack's samplers, saves their current bindings, binds the
   * blood textures there and points the blood sampler uniforms at them. close puts the saved
   * bindings back.
   */
  private static final class Textures implements AutoCloseable {
    final int[] units = new int[5];
    final int[] textures = new int[units.length];
    final int[] samplers = new int[units.length];
    final int active;
    final int count;
    final boolean samplerObjects;

    Textures(Program program, int waterDepth) {
      // A fifth unit is needed only when the wrapper kept the noise sampler uniform.
      count = program.noise >= 0 ? 5 : 4;
      int noiseTexture =
          count == 5 ? ShaderAdapters.current().preWaterNoiseTexture() : 0;
      int noiseSampler =
          count == 5 ? ShaderAdapters.current().preWaterNoiseSampler() : 0;
      // The noise path needs the provider snapshot to be non-zero and still current, and a noise
      // texture to exist.
      if (count == 5
          && (program.provider == 0
              || program.provider != waterProvider()
              || program.generation != ShaderAdapters.generation()
              || noiseTexture == 0)) {
        throw new IllegalStateException("Native water scattering provider expired");
      }
      // Each pack sampler's current unit value marks that unit as used. Free units are then taken
      // in ascending order. Example: with pack samplers on units 0, 1 and 3 and count 5, the units
      // chosen are 2, 4, 5, 6 and 7.
      java.util.Arrays.fill(program.used, false);
      for (int location : program.samplers) {
        int unit = GL20.glGetUniformi(program.id, location);
        if (unit < 0 || unit >= program.used.length) {
          throw new IllegalStateException("Invalid native sampler unit");
        }
        program.used[unit] = true;
      }
      int found = 0;
      for (int unit = 0; unit < program.used.length && found < count; unit++) {
        if (!program.used[unit]) {
          units[found++] = unit;
        }
      }
      if (found != count) {
        throw new IllegalStateException("Insufficient native particle texture units");
      }

      ShaderMotion.prepareGpu();
      // The active unit is saved so the loop's glActiveTexture calls can be undone here and again
      // in close.
      active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
      samplerObjects =
          GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
      // Index 0 is the shader texture in slot 0, indices 1 and 2 are the motion feedback and host
      // buffer textures, 3 is water depth and 4 is noise. Only indices 1 and 2 use the buffer
      // target.
      for (int i = 0; i < count; i++) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
        textures[i] =
            GL11.glGetInteger(
                i == 1 || i == 2
                    ? GL31.GL_TEXTURE_BINDING_BUFFER
                    : GL11.GL_TEXTURE_BINDING_2D);
        // Each unit's sampler binding is saved and then cleared, except the noise unit, which gets
        // the adapter's sampler.
        if (samplerObjects) {
          samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
          GL33.glBindSampler(
              units[i],
              i == 4 ? noiseSampler : 0);
        }
        GL11.glBindTexture(
            i == 1 || i == 2 ? GL31.GL_TEXTURE_BUFFER : GL11.GL_TEXTURE_2D,
            i == 0
                ? RenderSystem.getShaderTexture(0)
                : i == 1
                    ? ShaderMotion.feedbackTexture()
                    : i == 2
                        ? ShaderMotion.hostTexture()
                    : i == 3 ? waterDepth : noiseTexture);
      }
      GL20.glUniform1i(program.atlas, units[0]);
      GL20.glUniform1i(program.feedback, units[1]);
      GL20.glUniform1i(program.hosts, units[2]);
      GL20.glUniform1i(program.water, units[3]);
      if (count == 5) {
        GL20.glUniform1i(program.noise, units[4]);
      }
      GL13.glActiveTexture(active);
    }

    @Override
    public void close() {
      // Restores each unit's texture and sampler on the same target used when binding, then
      // restores the saved active unit.
      for (int i = 0; i < count; i++) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + units[i]);
        GL11.glBindTexture(
            i == 1 || i == 2 ? GL31.GL_TEXTURE_BUFFER : GL11.GL_TEXTURE_2D,
            textures[i]);
        if (samplerObjects) {
          GL33.glBindSampler(units[i], samplers[i]);
        }
      }
      GL13.glActiveTexture(active);
    }
  }
}
