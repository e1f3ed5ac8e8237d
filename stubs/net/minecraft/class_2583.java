// Stand-in for a chat style (Style): colour, click and hover.
package net.minecraft;

/**
 * Lacks the bold, italic and font fields of Minecraft's Style.
 */
public record class_2583(class_124 color, class_2558 clickEvent, class_2568 hoverEvent) {
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, clickEvent, hoverEvent);
    }
}
