// Stand-in for Minecraft's Formatting: the chat colours that the mod uses, with their § code characters.
package net.minecraft;

public enum class_124 {
    /** Gold. */
    field_1065('6'),
    /** Gray. */
    field_1080('7'),
    /** Blue. */
    field_1078('9'),
    /** Green. */
    field_1060('a'),
    /** Aqua. */
    field_1075('b'),
    /** Red. */
    field_1061('c'),
    /** Light purple. */
    field_1076('d'),
    /** Yellow. */
    field_1054('e'),
    /** White. */
    field_1068('f');

    private final char code;

    class_124(char code) {
        this.code = code;
    }

    /** The code character that follows § in a formatted string. */
    public char method_36145() {
        return code;
    }
}
