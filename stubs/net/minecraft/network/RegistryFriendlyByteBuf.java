// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer play packets use.
package net.minecraft.network;

/**
 * Carries no registry access, unlike Minecraft's.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
