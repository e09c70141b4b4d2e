// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** AbstractTexture: keeps its filter settings; there is no GPU texture. */
public class class_1044 {
    private boolean blur;
    private boolean mipmap;

    public void method_4527(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
}
