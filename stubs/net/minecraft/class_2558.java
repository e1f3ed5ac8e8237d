// Stand-in for a click event (ClickEvent); field_11750 runs a command.
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public enum class_2559 {
        field_11750
    }
}
