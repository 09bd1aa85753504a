package com.galvevo.extragore.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Implementing Opcodes lets the bytecode constants such as INVOKESTATIC, RETURN and F_SAME be used
 * unqualified.
 */
public final class BloodTransformer implements IClassTransformer, Opcodes {
    /**
     * These are JVM internal names, slash-separated, used as owners of the inserted or retargeted
     * INVOKESTATIC calls.
     */
    private static final String OPTIFINE = "com/galvevo/extragore/compatibility/optifine/";
    private static final String MINECRAFT = "com/galvevo/extragore/compatibility/minecraft/";
    private static final String RENDER = MINECRAFT + "render/";
    private static final String HANDLER = "com/galvevo/extragore/particle/BloodParticleHandler";
    private static final String HITS = "com/galvevo/extragore/event/BloodOnHitHandler";

    // GL11 calls (name + descriptor) that are redirected to FixedFunctionGL
    private static final Set<String> GL = new HashSet<String>();
    static {
        // Each entry is a method name joined directly to its descriptor, the same key built as
        // call.name + call.desc further down. An overload is redirected only if its exact
        // descriptor is listed, so glColor4f(FFFF)V matches but a GL11 overload taking other
        // argument types does not.
        String[] signatures = {
                "glMatrixMode(I)V", "glPushMatrix()V", "glPopMatrix()V", "glLoadIdentity()V",
                "glTranslatef(FFF)V", "glTranslated(DDD)V", "glScalef(FFF)V", "glScaled(DDD)V",
                "glRotatef(FFFF)V", "glRotated(DDDD)V", "glEnable(I)V", "glDisable(I)V",
                "glDepthMask(Z)V", "glDepthFunc(I)V", "glAlphaFunc(IF)V", "glBlendFunc(II)V",
                "glColor4f(FFFF)V", "glColor3f(FFF)V", "glNewList(II)V", "glEndList()V",
                "glCallList(I)V", "glDeleteLists(II)V", "glBindTexture(II)V",
                "glMultMatrix(Ljava/nio/FloatBuffer;)V", "glLoadMatrix(Ljava/nio/FloatBuffer;)V",
                "glBegin(I)V", "glEnd()V", "glVertex3f(FFF)V", "glVertex3d(DDD)V",
                "glVertex2f(FF)V", "glTexCoord2f(FF)V", "glTexCoord2d(DD)V"
        };
        Collections.addAll(GL, signatures);
    }

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // Null input and classes under the excluded prefixes come back untouched, so the mod's own
        // hook classes, including FixedFunctionGL, are never rewritten by this transformer.
        if (basicClass == null || transformedName == null
                || transformedName.startsWith("com.galvevo.extragore.")
                || transformedName.startsWith("com.galvevo.booklinggear.")
                || transformedName.startsWith("org.lwjgl.") || transformedName.startsWith("org.objectweb.asm.")
                || transformedName.startsWith("java.")) return basicClass;

        ClassNode node = new ClassNode();
        // Flag 0 keeps existing stack map frames as read; because the writer below only computes
        // max stack and locals, every new jump target needs an explicit FrameNode.
        new ClassReader(basicClass).accept(node, 0);
        boolean changed = false;
        for (Object methodObject : node.methods) {
            MethodNode method = (MethodNode) methodObject;
            // Computed once per method and consulted in the instruction walk to find the program
            // link call.
            boolean optifineShader = transformedName.equals("net.optifine.shaders.Shaders")
                    && method.name.equals("setupProgram")
                    && method.desc.equals("(Lnet/optifine/shaders/Program;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
            if (transformedName.equals("net.optifine.shaders.Shaders") && method.name.equals("uninit")
                    && method.desc.equals("()V")) {
                // Inserted at the head of uninit, so reset runs before any of the original body.
                method.instructions.insert(new MethodInsnNode(INVOKESTATIC, OPTIFINE + "BloodShaderMotion", "reset", "()V", false));
                changed = true;
            }
            if (transformedName.equals("net.minecraft.client.renderer.RenderGlobal")
                    && (method.name.equals("renderBlockLayer") || method.name.equals("func_174977_a"))
                    && method.desc.equals("(Lnet/minecraft/util/BlockRenderLayer;DILnet/minecraft/entity/Entity;)I")) {
                // Local slots follow the descriptor: 0 is this, 1 the layer, 2–3 the double, 4 the
                // int (not passed), 5 the entity. These match the three arguments of
                // beginTerrainLayer.
                InsnList motionBegin = new InsnList();
                motionBegin.add(new VarInsnNode(ALOAD, 1));
                motionBegin.add(new VarInsnNode(DLOAD, 2));
                motionBegin.add(new VarInsnNode(ALOAD, 5));
                motionBegin.add(new MethodInsnNode(INVOKESTATIC, OPTIFINE + "BloodShaderMotion", "beginTerrainLayer",
                        "(Lnet/minecraft/util/BlockRenderLayer;DLnet/minecraft/entity/Entity;)V", false));
                method.instructions.insert(motionBegin);
                // endTerrainLayer goes before each IRETURN; it takes and returns nothing, so the
                // int being returned stays on the stack. An exception leaving the method skips it.
                for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
                    if (instruction.getOpcode() == IRETURN) {
                        method.instructions.insertBefore(instruction, new MethodInsnNode(INVOKESTATIC, OPTIFINE + "BloodShaderMotion",
                                "endTerrainLayer", "()V", false));
                    }
                }
                changed = true;
            }
            if (transformedName.equals("net.minecraft.client.network.NetHandlerPlayClient")
                    && (method.name.equals("handleExplosion") || method.name.equals("func_147283_a"))
                    && method.desc.equals("(Lnet/minecraft/network/play/server/SPacketExplosion;)V")) {
                // Each void RETURN gets explosion(packet) in front of it. Reusing method.desc
                // means the hook takes the same single packet parameter and returns void.
                for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
                    if (instruction.getOpcode() != RETURN) continue;
                    InsnList hook = new InsnList();
                    hook.add(new VarInsnNode(ALOAD, 1));
                    hook.add(new MethodInsnNode(INVOKESTATIC, HITS, "explosion", method.desc, false));
                    method.instructions.insertBefore(instruction, hook);
                    changed = true;
                }
            }
            // worldRender also gates the layer, water and fog hooks in the walk below.
            boolean worldRender = transformedName.equals("net.minecraft.client.renderer.EntityRenderer")
                    && method.desc.equals("(IFJ)V")
                    && (method.name.equals("renderWorldPass") || method.name.equals("func_175068_a"));
            // Runs before the walk, so the particle hook is already in place; its inserted call
            // matches none of the walk's rules.
            if (worldRender) changed |= hookParticles(method);
            // These flags are reset for every method. afterWater orders the fog hook after the
            // translucent layer, and the other two limit their hooks to the first match.
            boolean afterWater = false;
            boolean hookedFogDisable = false;
            boolean solidLayerHooked = false;

            for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
                if (worldRender && instruction instanceof FieldInsnNode) {
                    FieldInsnNode field = (FieldInsnNode) instruction;
                    // Only the first SOLID field read gets prepareFluidSurfaces.
                    if (!solidLayerHooked && field.getOpcode() == GETSTATIC
                            && field.owner.equals("net/minecraft/util/BlockRenderLayer")
                            && (field.name.equals("SOLID") || field.name.equals("field_180665_a"))) {
                        method.instructions.insertBefore(instruction, new MethodInsnNode(INVOKESTATIC,
                                HANDLER, "prepareFluidSurfaces", "()V", false));
                        solidLayerHooked = true;
                        changed = true;
                    }
                    // Unlike SOLID, every TRANSLUCENT reference gets renderWaterPass. With
                    // descriptor (IFJ)V, slot 2 holds the float argument passed along.
                    if (field.owner.equals("net/minecraft/util/BlockRenderLayer")
                            && (field.name.equals("TRANSLUCENT") || field.name.equals("field_180664_d"))) {
                        InsnList hook = new InsnList();
                        hook.add(new VarInsnNode(FLOAD, 2));
                        hook.add(new MethodInsnNode(INVOKESTATIC, HANDLER, "renderWaterPass", "(F)V", false));
                        method.instructions.insertBefore(instruction, hook);
                        afterWater = true;
                        changed = true;
                    }
                }
                // Everything below matches call instructions only.
                if (!(instruction instanceof MethodInsnNode)) continue;
                MethodInsnNode call = (MethodInsnNode) instruction;
                if (transformedName.equals("net.minecraft.client.network.NetHandlerPlayClient")) {
                    if ((method.name.equals("handleEntityStatus") || method.name.equals("func_147236_a"))
                            && method.desc.equals("(Lnet/minecraft/network/play/server/SPacketEntityStatus;)V")
                            && call.owner.equals("net/minecraft/entity/Entity")
                            && (call.name.equals("handleStatusUpdate") || call.name.equals("func_70103_a"))
                            && call.desc.equals("(B)V")) {
                        // The receiver and byte argument are already on the stack in that order,
                        // so turning the virtual call into a static call whose first parameter is
                        // the entity consumes the same operands.
                        call.setOpcode(INVOKESTATIC); call.owner = HITS; call.name = "entityStatus";
                        call.desc = "(Lnet/minecraft/entity/Entity;B)V"; call.itf = false; changed = true;
                    } else if ((method.name.equals("handleUpdateHealth") || method.name.equals("func_147249_a"))
                            && method.desc.equals("(Lnet/minecraft/network/play/server/SPacketUpdateHealth;)V")
                            && call.owner.equals("net/minecraft/client/entity/EntityPlayerSP")
                            && (call.name.equals("setPlayerSPHealth") || call.name.equals("func_71150_b"))
                            && call.desc.equals("(F)V")) {
                        // Same receiver-to-first-parameter conversion, with the player and the
                        // float health.
                        call.setOpcode(INVOKESTATIC); call.owner = HITS; call.name = "playerHealth";
                        call.desc = "(Lnet/minecraft/client/entity/EntityPlayerSP;F)V"; call.itf = false; changed = true;
                    } else if ((method.name.equals("handleEntityMetadata") || method.name.equals("func_147284_a"))
                            && method.desc.equals("(Lnet/minecraft/network/play/server/SPacketEntityMetadata;)V")
                            && call.owner.equals("net/minecraft/network/datasync/EntityDataManager")
                            && (call.name.equals("setEntryValues") || call.name.equals("func_187218_a"))
                            && call.desc.equals("(Ljava/util/List;)V")) {
                        // metadata(packet) runs both before and after setEntryValues. The loop
                        // then steps over the inserted nodes, none of which match a rule.
                        InsnList before = new InsnList();
                        before.add(new VarInsnNode(ALOAD, 1));
                        before.add(new MethodInsnNode(INVOKESTATIC, HITS, "metadata", method.desc, false));
                        method.instructions.insertBefore(call, before);
                        InsnList after = new InsnList();
                        after.add(new VarInsnNode(ALOAD, 1));
                        after.add(new MethodInsnNode(INVOKESTATIC, HITS, "metadata", method.desc, false));
                        method.instructions.insert(call, after);
                        changed = true;
                    }
                }
                // Any RenderGlobal method with this descriptor qualifies. The layer in slot 1 is
                // passed to preparedTerrainLayer right after OptiFine's preRenderChunkLayer.
                if (transformedName.equals("net.minecraft.client.renderer.RenderGlobal")
                        && method.desc.equals("(Lnet/minecraft/util/BlockRenderLayer;)V")
                        && call.owner.equals("net/optifine/shaders/ShadersRender")
                        && call.name.equals("preRenderChunkLayer")
                        && call.desc.equals("(Lnet/minecraft/util/BlockRenderLayer;)V")) {
                    InsnList hook = new InsnList();
                    hook.add(new VarInsnNode(ALOAD, 1));
                    hook.add(new MethodInsnNode(INVOKESTATIC, OPTIFINE + "BloodShaderMotion", "preparedTerrainLayer",
                            "(Lnet/minecraft/util/BlockRenderLayer;)V", false));
                    method.instructions.insert(call, hook);
                    changed = true;
                }
                if (optifineShader && call.owner.equals("org/lwjgl/opengl/ARBShaderObjects")
                        && call.name.equals("glLinkProgramARB") && call.desc.equals("(I)V")) {
                    // keep a copy of the program id for the linked() callback
                    method.instructions.insertBefore(call, new InsnNode(DUP));
                    // Stack trace: [id] → DUP → [id, id] → link consumes one → [id] → ALOAD 0 →
                    // [id, slot0] → linked(int, Object) consumes both, leaving the stack as
                    // before.
                    InsnList hook = new InsnList();
                    hook.add(new VarInsnNode(ALOAD, 0));
                    hook.add(new MethodInsnNode(INVOKESTATIC, OPTIFINE + "BloodShaderMotion", "linked", "(ILjava/lang/Object;)V", false));
                    method.instructions.insert(call, hook);
                    changed = true;
                }
                // Only the first disableFog that follows a TRANSLUCENT reference in the same
                // method gets renderWorldPass.
                if (worldRender && afterWater && !hookedFogDisable
                        && call.owner.equals("net/minecraft/client/renderer/GlStateManager")
                        && (call.name.equals("disableFog") || call.name.equals("func_179106_n"))) {
                    InsnList hook = new InsnList();
                    hook.add(new VarInsnNode(FLOAD, 2));
                    hook.add(new MethodInsnNode(INVOKESTATIC, HANDLER, "renderWorldPass", "(F)V", false));
                    method.instructions.insertBefore(instruction, hook);
                    hookedFogDisable = true;
                    changed = true;
                }
                // Only the owner changes; the call stays INVOKESTATIC with the same name and
                // descriptor, so FixedFunctionGL needs a static method of each listed signature
                // for linking to succeed.
                if (call.owner.equals("org/lwjgl/opengl/GL11") && GL.contains(call.name + call.desc)) {
                    call.owner = RENDER + "FixedFunctionGL";
                    changed = true;
                }
                // Both rewrites move the renderer receiver into the first parameter of a static
                // replacement.
                if (transformedName.equals("net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher")
                        && call.owner.equals("net/minecraft/client/renderer/tileentity/TileEntitySpecialRenderer")) {
                    if ((call.name.equals("render") || call.name.equals("func_192841_a")) && call.desc.equals("(Lnet/minecraft/tileentity/TileEntity;DDDFIF)V")) {
                        call.setOpcode(INVOKESTATIC);
                        call.owner = "com/galvevo/extragore/particle/BloodParticleHandler";
                        call.name = "renderBlockEntity";
                        call.desc = "(Lnet/minecraft/client/renderer/tileentity/TileEntitySpecialRenderer;Lnet/minecraft/tileentity/TileEntity;DDDFIF)V";
                        call.itf = false;
                        changed = true;
                    } else if (call.name.equals("renderTileEntityFast")) {
                        call.setOpcode(INVOKESTATIC); call.owner = RENDER + "RenderHooks"; call.name = "renderFast";
                        call.desc = "(Lnet/minecraft/client/renderer/tileentity/TileEntitySpecialRenderer;Lnet/minecraft/tileentity/TileEntity;DDDFIFLnet/minecraft/client/renderer/BufferBuilder;)V";
                        call.itf = false; changed = true;
                    }
                }
            }
            if (transformedName.equals("net.minecraft.client.renderer.WorldVertexBufferUploader")
                    && method.desc.equals("(Lnet/minecraft/client/renderer/BufferBuilder;)V")) {
                // when beforeDraw returns true the draw is skipped and handed to skippedDraw
                LabelNode draw = new LabelNode();
                // The beforeDraw descriptor swaps the trailing V for Z, giving
                // (Lnet/minecraft/client/renderer/BufferBuilder;)Z. IFEQ jumps to the original
                // code when it returns false (0).
                InsnList hook = new InsnList();
                hook.add(new VarInsnNode(ALOAD, 1));
                hook.add(new MethodInsnNode(INVOKESTATIC, RENDER + "BlockEntityCapture", "beforeDraw",
                        method.desc.substring(0, method.desc.length() - 1) + "Z", false));
                hook.add(new JumpInsnNode(IFEQ, draw));
                hook.add(new VarInsnNode(ALOAD, 1));
                hook.add(new MethodInsnNode(INVOKESTATIC, RENDER + "RenderHooks", "skippedDraw", method.desc, false));
                hook.add(new InsnNode(RETURN)); hook.add(draw);
                // The jump target needs its own frame since frames are not recomputed. F_SAME fits
                // because locals are unchanged and the stack is empty there.
                hook.add(new FrameNode(F_SAME, 0, null, 0, null));
                method.instructions.insert(hook);
                changed = true;
            }
            if (transformedName.equals("net.minecraft.client.Minecraft") && method.desc.equals("()V")
                    && (method.name.equals("shutdownMinecraftApplet") || method.name.equals("func_71405_e"))) {
                // Placed at the head of the shutdown method, so it runs before the original body.
                method.instructions.insert(new MethodInsnNode(INVOKESTATIC, RENDER + "RenderHooks", "shutdown", "()V", false));
                changed = true;
            }
            if (transformedName.equals("net.minecraft.block.BlockPistonBase")
                    && method.desc.equals("(Lnet/minecraft/world/World;Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/util/EnumFacing;Z)Z")
                    && (method.name.equals("doMove") || method.name.equals("func_176319_a"))) {
                // wrap the method body so PistonMovement.end() runs on every return and on exceptions
                LabelNode start = new LabelNode(); LabelNode end = new LabelNode(); LabelNode handler = new LabelNode();
                InsnList begin = new InsnList();
                begin.add(new MethodInsnNode(INVOKESTATIC, MINECRAFT + "PistonMovement", "begin", "()V", false));
                // begin is placed ahead of start, so it runs outside the protected range. The
                // IRETURN scan starts after start and covers only the original body.
                begin.add(start); method.instructions.insert(begin);
                for (AbstractInsnNode instruction = start.getNext(); instruction != null; instruction = instruction.getNext()) {
                    if (instruction.getOpcode() == IRETURN) method.instructions.insertBefore(instruction,
                            new MethodInsnNode(INVOKESTATIC, MINECRAFT + "PistonMovement", "end", "()V", false));
                }
                // The handler sits after all original code, reached only through the exception
                // table.
                method.instructions.add(end); method.instructions.add(handler);
                // The full frame spells out the five parameter locals (this class, World,
                // BlockPos, EnumFacing and the boolean as INTEGER) with the caught Throwable as
                // the only stack entry.
                method.instructions.add(new FrameNode(F_FULL, 5,
                        new Object[]{node.name, "net/minecraft/world/World", "net/minecraft/util/math/BlockPos",
                                "net/minecraft/util/EnumFacing", INTEGER}, 1, new Object[]{"java/lang/Throwable"}));
                method.instructions.add(new MethodInsnNode(INVOKESTATIC, MINECRAFT + "PistonMovement", "end", "()V", false));
                method.instructions.add(new InsnNode(ATHROW));
                // A null type catches any Throwable. The handler runs end() and rethrows the same
                // exception.
                method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
                changed = true;
            }
        }
        // Unchanged classes return the original array, so untouched classes skip a write pass.
        if (!changed) return basicClass;
        // COMPUTE_MAXS fixes max stack and locals after the insertions; frames come from the
        // reader plus the FrameNodes added above.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Finds the first renderLitParticles call and the first renderParticles call with the (Entity,
     * float) descriptor, preferring the lit one. It inserts renderParticlePass(partial ticks from
     * slot 2) before the chosen call. It returns false when neither call exists or when a
     * renderParticlePass call is already present, so the pass is never inserted twice.
     */
    private static boolean hookParticles(MethodNode method) {
        MethodInsnNode lit = null; MethodInsnNode ordinary = null;
        for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
            if (!(instruction instanceof MethodInsnNode)) continue;
            MethodInsnNode call = (MethodInsnNode) instruction;
            if (call.owner.equals(HANDLER) && call.name.equals("renderParticlePass")) return false;
            if (!call.owner.equals("net/minecraft/client/particle/ParticleManager") || !call.desc.equals("(Lnet/minecraft/entity/Entity;F)V")) continue;
            if (lit == null && (call.name.equals("renderLitParticles") || call.name.equals("func_78872_b"))) lit = call;
            if (ordinary == null && (call.name.equals("renderParticles") || call.name.equals("func_78874_a"))) ordinary = call;
        }
        MethodInsnNode call = lit != null ? lit : ordinary;
        if (call == null) return false;
        InsnList hook = new InsnList();
        hook.add(new VarInsnNode(FLOAD, 2));
        hook.add(new MethodInsnNode(INVOKESTATIC, HANDLER, "renderParticlePass", "(F)V", false));
        method.instructions.insertBefore(call, hook); return true;
    }
}
