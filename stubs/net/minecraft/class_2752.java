// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

/** ClientboundSetPassengersPacket. */
public class class_2752 implements class_2596 {
    public final int vehicle;
    public final int[] passengers;

    public class_2752(class_1297 vehicle) {
        this.vehicle = vehicle.method_5628();
        this.passengers = vehicle.method_5685().stream().mapToInt(class_1297::method_5628).toArray();
    }
}
