// Stand-in for Minecraft's ChatMessageS2CPacket: a player's chat message, its body and its unsigned content.
package net.minecraft;

public record class_7438(class_7608 comp_1102, class_2561 comp_1103) {
}
