// Stand-in for the body of Minecraft's chat message packet: the plain content.
package net.minecraft;

public record class_7608(String comp_1090) {
}
