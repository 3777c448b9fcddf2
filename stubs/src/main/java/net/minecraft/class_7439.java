// Stand-in for Minecraft's GameMessageS2CPacket: a system message from the server.
package net.minecraft;

public record class_7439(class_2561 comp_763) {
}
