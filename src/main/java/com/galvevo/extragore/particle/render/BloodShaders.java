/*
 * Loads each blood shader program when the client's shader registration event fires on the mod
 * bus, and passes each finished program to a setter in the buffer or layer that draws with it.
 * Every program is built from the extragore namespace, a resource name and the vertex format its
 * drawing code fills, so each format here must match what that code writes. Both surface programs
 * share SURFACE_FORMAT, while the air and retained air programs use the FORMAT their buffers
 * publish. Loading a new main surface program also tells the particle handler that its retained
 * data belongs to the old programs.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.particle.BloodParticleHandler;
import com.galvevo.extragore.particle.render.buffer.BloodAirBuffer;
import com.galvevo.extragore.particle.render.buffer.BloodAirRetainedBuffer;
import com.galvevo.extragore.particle.render.layer.BloodFabulousLayer;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the blood shaders on the mod bus, and hands each loaded
 * shader to the part that draws with it.
 */
@Mod.EventBusSubscriber(modid = "extragore", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BloodShaders {
    /**
     * Attribute order of the retained surface program, matching the locations BloodSurfaceBuffer
     * points: position, UV, color, light and the (mapping, style) record pair.
     */
    static final VertexFormat SURFACE_FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("UV0", DefaultVertexFormat.f_85806_)
            .put("Color", DefaultVertexFormat.f_85805_)
            .put("UV2", DefaultVertexFormat.f_85808_)
            .put("BloodRecord", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                    VertexFormatElement.Usage.GENERIC, 2))
            .build());
    /** Program for BloodSurfaceBuffer, which binds none of its own; null until the first shader load. */
    static ShaderInstance surface;
    /** The same program ordered against the Fabulous targets, for the draw inside the Fabulous layer. */
    static ShaderInstance surfaceFabulous;

    /**
     * Holds only static state and the event handler, so it is never instantiated.
     */
    private BloodShaders() {}

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        register(event, "blood_surface", SURFACE_FORMAT, shader -> {
            surface = shader;
            // Retained slices and orders were built for the previous programs.
            BloodParticleHandler.shadersReloaded();
        });
        // Uses the same format as the main surface program, so the single vertex layout that
        // BloodSurfaceBuffer writes can feed either draw.
        register(event, "blood_surface_fabulous", SURFACE_FORMAT, shader -> surfaceFabulous = shader);
        // Each air buffer gets three programs (default, plain and Fabulous), and all three use
        // that buffer's FORMAT.
        register(event, "blood_air", BloodAirBuffer.FORMAT, BloodAirBuffer::setShader);
        register(event, "blood_air_plain", BloodAirBuffer.FORMAT, BloodAirBuffer::setPlainShader);
        register(event, "blood_air_fabulous", BloodAirBuffer.FORMAT, BloodAirBuffer::setFabulousShader);
        // The retained air buffer follows the same three-program pattern with its own FORMAT.
        register(event, "blood_air_retained", BloodAirRetainedBuffer.FORMAT, BloodAirRetainedBuffer::setShader);
        register(event, "blood_air_retained_plain", BloodAirRetainedBuffer.FORMAT,
                BloodAirRetainedBuffer::setPlainShader);
        register(event, "blood_air_retained_fabulous", BloodAirRetainedBuffer.FORMAT,
                BloodAirRetainedBuffer::setFabulousShader);
        // Both draw one full-screen triangle without vertex attributes.
        register(event, "blood_translucent_composition", DefaultVertexFormat.f_85814_, BloodTranslucentLayer::setShader);
        register(event, "blood_fabulous_depth", DefaultVertexFormat.f_85814_, BloodFabulousLayer::setDepthShader);
    }

    /**
     * Builds the program from the event's resource provider under the extragore namespace, so name
     * must match a shader resource there. A failure while reading that resource leaves through the
     * constructor's IOException.
     */
    private static void register(RegisterShadersEvent event, String name, VertexFormat format,
                                 Consumer<ShaderInstance> loaded) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("extragore", name), format), loaded);
    }
}
