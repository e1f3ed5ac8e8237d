// Stand-in for the client world (ClientWorld): only its dimension.
package net.minecraft;

public class class_638 {
    private final class_5321 dimension;

    public class_638(String dimension) {
        this.dimension = new class_5321(new class_2960(dimension));
    }

    public class_5321 method_27983() {
        return dimension;
    }
}
