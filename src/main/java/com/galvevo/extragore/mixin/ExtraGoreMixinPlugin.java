/*
 * Decides, from each mixin class name, whether that mixin is applied. It checks that a named mod
 * is in the loading mod list and that the mod's file holds a specific class resource. Names are
 * matched by suffix in the order of the if-chain, and any name not listed is applied. The vanilla
 * translucent-pass mixin and the embeddium translucent draw mixin test the same resource with
 * opposite results, so exactly one of them applies. The shader motion mixins need both mods'
 * resources. The remaining plugin hooks do nothing.
 */
package com.galvevo.extragore.mixin;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ExtraGoreMixinPlugin implements IMixinConfigPlugin {
	@Override
	public void onLoad(String mixinPackage) {}

	@Override
	public String getRefMapperConfig() {
		// Null here and from getMixins leaves the refmap and mixin list as the mixin config
		// declares them.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// The first suffix that matches decides the result, so a new name must not end with an
		// existing suffix unless it is meant to share that rule.
		if (mixinClassName.endsWith("VanillaTranslucentPassMixin"))
			return !present("embeddium", "me/jellysquid/mods/sodium/client/render/chunk/DefaultChunkRenderer.class");
		else if (mixinClassName.endsWith("EmbeddiumTranslucentDrawMixin"))
			return present("embeddium", "me/jellysquid/mods/sodium/client/render/chunk/DefaultChunkRenderer.class");
		else if (mixinClassName.endsWith("EmbeddiumMeshBoundsMixin") || mixinClassName.endsWith("EmbeddiumMeshBuildMixin")
			|| mixinClassName.endsWith("EmbeddiumMeshUploadMixin"))
			return present("embeddium", "me/jellysquid/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers.class");
		else if (mixinClassName.endsWith("OculusTextureScopeMixin") || mixinClassName.endsWith("NativeTextureCacheAccessor"))
			return present("oculus", "net/irisshaders/iris/gl/IrisRenderSystem.class");
		else if (mixinClassName.endsWith("OculusShaderCompositeMixin") || mixinClassName.endsWith("OculusShadowTargetsAccessor"))
			return present("oculus", "net/irisshaders/iris/pipeline/IrisRenderingPipeline.class");
		else if (mixinClassName.endsWith("OculusCustomUniformsMixin"))
			return present("oculus", "net/irisshaders/iris/uniforms/custom/CustomUniforms$Builder.class");
		else if (mixinClassName.endsWith("OculusNativeShadowCaptureMixin"))
			return present("oculus", "net/irisshaders/iris/pipeline/CompositeRenderer.class");
		else if (mixinClassName.endsWith("OculusNativeProgramSourceMixin"))
			return present("oculus", "net/irisshaders/iris/gl/program/ProgramBuilder.class");
		else if (mixinClassName.endsWith("OculusNativeProgramLifecycleMixin"))
			return present("oculus", "net/irisshaders/iris/gl/program/Program.class");
		else if (mixinClassName.endsWith("EmbeddiumTerrainLifecycleMixin"))
			return present("embeddium", "me/jellysquid/mods/sodium/client/render/SodiumWorldRenderer.class");
		else if (mixinClassName.endsWith("ShaderMotionFrameMixin") || mixinClassName.endsWith("EmbeddiumShaderMotionMixin"))
			return present("oculus", "net/irisshaders/iris/compat/sodium/impl/vertex_format/terrain_xhfp/XHFPTerrainVertex.class")
				&& present("embeddium", "me/jellysquid/mods/sodium/client/render/chunk/DefaultChunkRenderer.class");

		// Mixins whose names match no suffix, such as non-compatibility ones, are applied
		// unconditionally.
		return true;
	}

	// Checks that the mod is loaded and its file contains the given class resource.
	private static boolean present(String name, String resource) {
		var mods = LoadingModList.get();
		// With no mod list yet, every mod counts as absent. The vanilla translucent mixin then
		// applies and every compatibility mixin is skipped.
		if (mods == null)
			return false;

		var file = mods.getModFileById(name);
		// Both the mod id and the class resource must be found. If the mod lacks that class, for
		// example in a different release, the mixin is skipped instead of failing against a
		// missing target.
		return file != null && Files.isRegularFile(file.getFile().findResource(resource));
	}

	@Override
	public void acceptTargets(Set<String> own, Set<String> other) {}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

	@Override
	public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
}
