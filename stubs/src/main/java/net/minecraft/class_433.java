// Stand-in for Minecraft's GameMenuScreen: the pause screen.
package net.minecraft;

public class class_433 extends class_437 {
}
