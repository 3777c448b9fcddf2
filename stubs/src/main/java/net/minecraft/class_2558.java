// Stand-in for Minecraft's ClickEvent: a command run when a chat line is clicked.
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public enum class_2559 {
        /** Run command. */
        field_11750
    }
}
