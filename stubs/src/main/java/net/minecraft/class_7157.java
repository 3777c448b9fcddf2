// Stand-in for Minecraft's CommandRegistryAccess, handed to command registration; no command here reads it.
package net.minecraft;

public class class_7157 {
}
