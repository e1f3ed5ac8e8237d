// Stand-in for Identifier, e.g. minecraft:overworld.
package net.minecraft;

public record class_2960(String id) {
    @Override
    public String toString() {
        return id;
    }
}
