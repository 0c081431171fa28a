/*
 * Stand-in for Fabric API's PacketSender, which no registry we reach serves. The mod sends no
 * packets, so it has no members.
 */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
