// Stand-in for Fabric API's PacketSender; the stand-in client sends no custom packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
