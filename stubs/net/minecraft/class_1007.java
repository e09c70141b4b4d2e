// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** PlayerRenderer: the player model, its skin, and the first-person hand. */
public class class_1007 extends class_922<class_742, class_591<class_742>> {
    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(new class_591<>());
    }

    public class_2960 method_4216(class_742 player) {
        return class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
    }

    /** renderHand: the arm is drawn straight from the shoulder. */
    public void method_23205(class_4587 poseStack, class_4597 buffer, int light, class_742 player, class_630 arm, class_630 sleeve) {
        class_591<class_742> model = method_4038();
        model.field_3447 = 0f;
        model.field_3400 = false;
        model.field_3396 = 0f;
        model.method_17087(player, 0f, 0f, 0f, 0f, 0f);
        arm.field_3654 = 0f;
        sleeve.field_3654 = 0f;
    }
}
