/*
 * Wraps two reflected calls, whether a pack is in use and the current pipeline, as method handles
 * adapted for invokeExact, and tracks whether cleanup has already run. current runs the cleanup
 * callback once per stretch of inactivity: the first poll that finds no matching pipeline resets
 * and marks clean, and a later poll that finds one clears the mark.
 */
package com.galvevo.extragore.compatibility.shader.common;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Cached handles for querying the active Iris/Oculus pipeline; runs the cleanup once whenever no shader pipeline is active.
 */
final class ShaderPipelineState {
    private final MethodHandle inUse, pipeline;
    private final Class<?> shaderPipeline;
    private final Runnable cleanup;
    private boolean clean;

    ShaderPipelineState(
            Object api,
            Method inUse,
            Method manager,
            Method pipeline,
            Class<?> shaderPipeline,
            Runnable cleanup
    ) throws IllegalAccessException {
        var lookup = MethodHandles.publicLookup();
        // Bound to the API instance and typed as a no-argument method returning boolean, so the
        // boolean cast in current matches invokeExact exactly.
        this.inUse = lookup.unreflect(inUse)
                .bindTo(api)
                .asType(MethodType.methodType(boolean.class));
        // Feeds the result of the static manager getter in as the receiver of the pipeline getter,
        // giving a no-argument handle that returns Object.
        this.pipeline = MethodHandles.collectArguments(
                        lookup.unreflect(pipeline),
                        0,
                        lookup.unreflect(manager)
                )
                .asType(MethodType.methodType(Object.class));
        this.shaderPipeline = shaderPipeline;
        this.cleanup = cleanup;
    }

    Object current() throws InvocationTargetException {
        Object current;
        try {
            current = (boolean) inUse.invokeExact() ? pipeline.invokeExact() : null;
        } catch (Throwable failure) {
            throw new InvocationTargetException(failure);
        }
        // isInstance is false for null, so both "no pack in use" and "pipeline of another type"
        // take this branch.
        if (!shaderPipeline.isInstance(current)) {
            if (!clean) reset();
            return null;
        }
        clean = false;
        return current;
    }

    Object pipeline() throws InvocationTargetException {
        try {
            return pipeline.invokeExact();
        } catch (Throwable failure) {
            throw new InvocationTargetException(failure);
        }
    }

    void reset() {
        cleanup.run();
        clean = true;
    }
}
