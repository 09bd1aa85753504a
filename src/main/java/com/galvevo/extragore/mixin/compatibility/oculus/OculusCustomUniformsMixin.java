/*
 * Records the custom uniform variables that the shader loader's CustomUniforms builder receives
 * through addVariable, so the pack's expressions can later be handed out by name. An injection at
 * the head of addVariable checks each call's arguments against fixed limits. A second injection,
 * placed just after the Map.put call inside addVariable, stores the name and expression. Any
 * failed check disables capture for the rest of this builder's life and drops what was collected,
 * so customExpressions then returns an empty map rather than a partial set.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import com.galvevo.extragore.compatibility.shader.common.ShaderSources;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "net.irisshaders.iris.uniforms.custom.CustomUniforms$Builder",
        remap = false)
public abstract class OculusCustomUniformsMixin implements ShaderSources.CustomExpressions {
    /**
     * Name-to-expression pairs captured so far. Keys stay unique because a repeated name fails the
     * check and ends capture.
     */
    @Unique
    private final Map<String, String> expressions = new HashMap<>();

    /**
     * Running total of name plus expression characters across all captured entries, compared
     * against the 1,048,576 cap.
     */
    @Unique
    private int expressionCharacters;

    /**
     * Once set, this code never clears it, and both injections return at once.
     */
    @Unique
    private boolean expressionsUnavailable;

    @Inject(
            method =
                    "addVariable(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
            at = @At("HEAD"),
            require = 0)
    private void validateExpression(
            String type,
            String name,
            String expression,
            boolean uniform,
            CallbackInfo callback) {
        if (expressionsUnavailable) {
            return;
        }
        // Names must look like identifiers of at most 256 characters. Expressions must be
        // non-blank and at most 65,536 characters, and at most 512 entries are kept. For example,
        // with 1,000,000 characters already captured, a 40-character name and a 50,000-character
        // expression total 1,050,040, which is above 1,048,576, so capture stops. The long cast
        // keeps that sum from overflowing int.
        if (type == null
                || type.isBlank()
                || name == null
                || expression == null
                || name.length() > 256
                || !name.matches("[A-Za-z_][A-Za-z0-9_]*")
                || expression.isBlank()
                || expression.length() > 65_536
                || expressions.containsKey(name)
                || expressions.size() >= 512
                || (long) expressionCharacters + name.length() + expression.length() > 1_048_576L) {
            expressionsUnavailable = true;
            expressions.clear();
        }
    }

    /**
     * With require = 0, a missing target adds nothing and does not fail mixin loading.
     */
    @Inject(
            method =
                    "addVariable(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                            shift = At.Shift.AFTER),
            require = 0)
    private void captureExpression(
            String type,
            String name,
            String expression,
            boolean uniform,
            CallbackInfo callback) {
        if (expressionsUnavailable) {
            return;
        }
        expressions.put(name, expression);
        expressionCharacters += name.length() + expression.length();
    }

    @Override
    public Map<String, String> customExpressions() {
        // Map.copyOf returns an unmodifiable snapshot, so callers cannot change the captured
        // entries.
        return expressionsUnavailable ? Map.of() : Map.copyOf(expressions);
    }
}
