// Stand-in for Minecraft's ClientPlayerEntity: the player, who is shown messages.
package net.minecraft;

public class class_746 {
    /** Shows a message in chat, or above the hotbar when overlay is set. */
    public void method_7353(class_2561 message, boolean overlay) {
        // The overlay flag is ignored, and Minecraft would put such messages above the hotbar.
        class_310.show(message);
    }
}
