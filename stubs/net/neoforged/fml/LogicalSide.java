// Stand-in for NeoForge 21.1's net.neoforged.fml.LogicalSide (plain, working).
package net.neoforged.fml;

/**
 * Only SERVER exists here; NeoForge also has CLIENT.
 */
public enum LogicalSide {
    SERVER
}
