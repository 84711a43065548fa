// Stand-in for NeoForge 21.1's net.neoforged.api.distmarker.Dist (plain, working).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
