// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** MultiBufferSource: a vertex consumer per render type. */
public interface class_4597 {
    class_4588 getBuffer(class_1921 type);

    /** BufferSource: keeps nothing; every buffer takes vertices and drops them. */
    class class_4598 implements class_4597 {
        private static final class_4588 DROP = new class_4588() {
            public class_4588 method_22912(float x, float y, float z) { return this; }
            public class_4588 method_1336(int r, int g, int b, int a) { return this; }
            public class_4588 method_22913(float u, float v) { return this; }
            public class_4588 method_60796(int u, int v) { return this; }
            public class_4588 method_22921(int u, int v) { return this; }
            public class_4588 method_22914(float x, float y, float z) { return this; }
        };

        @Override
        public class_4588 getBuffer(class_1921 type) { return DROP; }

        public void method_22993() {}
    }
}
