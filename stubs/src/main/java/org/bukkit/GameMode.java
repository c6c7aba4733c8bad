// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
