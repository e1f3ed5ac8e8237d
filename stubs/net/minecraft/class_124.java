// Stand-in for chat colours (Formatting): the three the mod uses.
package net.minecraft;

public enum class_124 {
    field_1075,
    field_1065,
    field_1054
}
