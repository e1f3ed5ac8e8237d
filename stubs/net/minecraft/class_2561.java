// Stand-in for chat text (Text).
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    class_5250 method_27661();

    class_2583 method_10866();
}
