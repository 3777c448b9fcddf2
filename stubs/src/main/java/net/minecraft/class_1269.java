// Stand-in for Minecraft's ActionResult: what a listener answers.
package net.minecraft;

public enum class_1269 {
    /** Pass. */
    field_5811
}
