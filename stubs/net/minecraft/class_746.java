// Stand-in for the client player (ClientPlayerEntity): prints each chat line sent to it as plain
// text, with the command of a click event after the part that has one.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 {
    public final class_634 field_3944 = new class_634();
    public final List<String> chat = new ArrayList<>();
    private final String uuid;
    private final double x, y, z;

    public class_746(String uuid, double x, double y, double z) {
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void init() {
    }

    public String method_5845() {
        return uuid;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        String line = message.toString().replaceAll("§.", "");
        chat.add(line);
        System.out.println(line);
    }
}
