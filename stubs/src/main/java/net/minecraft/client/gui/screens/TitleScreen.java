/* Stand-in for Minecraft's TitleScreen: shown once the game has loaded, and after leaving a world. */
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
