// Stand-in for Minecraft's Style: colour, click event and hover event of a text.
package net.minecraft;

public record class_2583(class_124 color, class_2558 clickEvent, class_2568 hoverEvent) {
    /** With a click event. */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(color, event, hoverEvent);
    }

    /** With a hover event. */
    public class_2583 method_10949(class_2568 event) {
        return new class_2583(color, clickEvent, event);
    }
}
