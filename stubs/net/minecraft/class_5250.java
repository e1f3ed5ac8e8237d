// Stand-in for chat text that can be styled and appended to (MutableText). toString gives the
// plain line, each part's click command in brackets after it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(text).method_10862(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(text);
        if (style.clickEvent() != null) {
            line.append(" [").append(style.clickEvent().value()).append("]");
        }
        siblings.forEach(line::append);
        return line.toString();
    }
}
