// Stand-in for Minecraft's HoverEvent: a text shown when the pointer rests on a chat line.
package net.minecraft;

public record class_2568(class_5247 action, class_2561 value) {
    public enum class_5247 {
        /** Show text. */
        field_24342
    }
}
