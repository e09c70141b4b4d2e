// The host's stand-in for the Mixin runtime. Of the mod's client mixins it applies the kinds the
// host runs through: a @ModifyVariable(argsOnly) at the HEAD of Minecraft#setScreen
// (class_310.method_1507), and an @Inject at the HEAD of Mob#serverAiStep (class_1308.method_6023).
// Each such handler is copied, as it is, into a static method that takes the client (the mob) where
// the mixin had `this`; the stand-in client runs it on every screen it opens, the stand-in server
// on every mob it ticks. It also applies the accessor mixins (@Accessor, @Invoker), as the runtime
// does: see implement().
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1308;
import net.minecraft.class_310;
import net.minecraft.class_437;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

final class Mixins {
    private static final String CLIENT = "Lnet/minecraft/class_310;";
    private static final String SCREEN = "Lnet/minecraft/class_437;";
    private static final String MOB = "Lnet/minecraft/class_1308;";
    private static final String INFO = "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    private Mixins() {}

    /** The client mixins of every mixin config fabric.mod.json names. */
    static void apply(JsonObject mod) throws Exception {
        List<ClassNode> mixins = new ArrayList<>();
        for (JsonElement name : mod.getAsJsonArray("mixins")) {
            JsonObject config;
            try (InputStream s = resource(name.getAsString())) {
                config = JsonParser.parseReader(new InputStreamReader(s, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            if (!config.has("client")) continue;
            for (JsonElement mixin : config.getAsJsonArray("client")) {
                ClassNode node = new ClassNode();
                try (InputStream s = resource((config.get("package").getAsString() + "." + mixin.getAsString()).replace('.', '/') + ".class")) {
                    new ClassReader(s).accept(node, 0);
                }
                mixins.add(node);
            }
        }
        // The accessor interfaces first: the client, once loaded, has loaded some of their targets.
        for (ClassNode node : mixins) if ((node.access & Opcodes.ACC_INTERFACE) != 0) implement(node);
        for (ClassNode node : mixins) {
            AnnotationNode target = annotation(node.invisibleAnnotations, MIXIN);
            if (target != null && value(target, "value") instanceof List<?> types && types.contains(Type.getType(MOB))) serverAiStepHeads(node);
            if (target == null || !(value(target, "value") instanceof List<?> types && types.contains(Type.getType(CLIENT)))) continue;
            for (MethodNode m : node.methods) {
                AnnotationNode modify = annotation(m.visibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;");
                if (modify == null || !m.desc.equals("(" + SCREEN + ")" + SCREEN)) continue;
                if (!((List<?>) value(modify, "method")).contains("method_1507")) continue;
                if (!"HEAD".equals(value((AnnotationNode) value(modify, "at"), "value"))) continue;
                setScreenHead(node, m);
            }
        }
    }

    /**
     * An accessor mixin: its target class, before it is loaded, implements the interface, each
     * @Accessor method getting (no argument) or setting (one) the named field, each @Invoker one
     * calling the named method; @Mutable makes the field not final.
     */
    private static void implement(ClassNode mixin) throws Exception {
        String owner = ((Type) ((List<?>) value(annotation(mixin.invisibleAnnotations, MIXIN), "value")).get(0)).getInternalName();
        ClassNode target = new ClassNode();
        try (InputStream s = resource(owner + ".class")) {
            new ClassReader(s).accept(target, 0);
        }
        target.interfaces.add(mixin.name);
        for (MethodNode m : mixin.methods) {
            AnnotationNode accessor = annotation(m.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
            AnnotationNode invoker = annotation(m.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
            if (accessor == null && invoker == null) continue;
            Type[] args = Type.getArgumentTypes(m.desc);
            MethodNode impl = new MethodNode(Opcodes.ACC_PUBLIC, m.name, m.desc, null, null);
            impl.visitVarInsn(Opcodes.ALOAD, 0);
            for (int i = 0, slot = 1; i < args.length; slot += args[i++].getSize()) impl.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), slot);
            if (invoker != null) {
                impl.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, (String) value(invoker, "value"), m.desc, false);
            } else {
                String field = (String) value(accessor, "value");
                boolean set = args.length == 1;
                if (annotation(m.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Mutable;") != null) {
                    for (FieldNode f : target.fields) if (f.name.equals(field)) f.access &= ~Opcodes.ACC_FINAL;
                }
                impl.visitFieldInsn(set ? Opcodes.PUTFIELD : Opcodes.GETFIELD, owner, field, (set ? args[0] : Type.getReturnType(m.desc)).getDescriptor());
            }
            impl.visitInsn(Type.getReturnType(m.desc).getOpcode(Opcodes.IRETURN));
            target.methods.add(impl);
        }
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(w);
        // The targets are Minecraft's, all in the client's package.
        MethodHandles.privateLookupIn(class_310.class, MethodHandles.lookup()).defineClass(w.toByteArray());
    }

    /** The handler as a static method of a class of its own, `this` being the client. */
    private static void setScreenHead(ClassNode mixin, MethodNode m) throws Exception {
        Class<?> c = weave(mixin, m, "(" + CLIENT + SCREEN + ")" + SCREEN);
        MethodHandle h = MethodHandles.lookup().findStatic(c, m.name, MethodType.methodType(class_437.class, class_310.class, class_437.class));
        class_310.setScreenHead.add((client, screen) -> {
            try {
                return (class_437) h.invokeExact(client, screen);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        });
    }

    /** Each @Inject handler at the HEAD of serverAiStep, as a static method, `this` being the mob. */
    private static void serverAiStepHeads(ClassNode mixin) throws Exception {
        for (MethodNode m : List.copyOf(mixin.methods)) {
            AnnotationNode inject = annotation(m.visibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            if (inject == null || !m.desc.equals("(" + INFO + ")V") || !((List<?>) value(inject, "method")).contains("method_6023")) continue;
            if (!"HEAD".equals(value((AnnotationNode) ((List<?>) value(inject, "at")).get(0), "value"))) continue;
            Class<?> c = weave(mixin, m, "(" + MOB + INFO + ")V");
            MethodHandle h = MethodHandles.lookup().findStatic(c, m.name, MethodType.methodType(void.class, class_1308.class, CallbackInfo.class));
            class_1308.serverAiStepHead.add((mob, info) -> {
                try {
                    h.invokeExact(mob, info);
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            });
        }
    }

    /** Defines a class of its own holding only the handler, made public static with this descriptor. */
    private static Class<?> weave(ClassNode mixin, MethodNode m, String desc) throws Exception {
        m.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
        m.desc = desc;
        m.localVariables = null;
        m.visibleAnnotations = null;
        ClassNode woven = new ClassNode();
        woven.version = mixin.version;
        woven.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL;
        woven.name = "host/" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1);
        woven.superName = "java/lang/Object";
        woven.methods = new ArrayList<>(List.of(m));
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        woven.accept(w);
        return MethodHandles.lookup().defineClass(w.toByteArray());
    }

    private static InputStream resource(String path) {
        return Mixins.class.getClassLoader().getResourceAsStream(path);
    }

    private static AnnotationNode annotation(List<AnnotationNode> list, String desc) {
        if (list != null) for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String name) {
        for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        return null;
    }
}
