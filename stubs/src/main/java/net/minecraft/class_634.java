// Stand-in for Minecraft's ClientPlayNetworkHandler: the chat packets from the server, and commands sent to it.
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    /** Handles a system message: shows it. */
    public void method_43597(class_7439 packet) {
        class_310.show(packet.comp_763());
    }

    /** Handles a player chat message: shows its unsigned content, or else its body. */
    public void method_43596(class_7438 packet) {
        class_310.show(packet.comp_1103() != null ? packet.comp_1103() : class_2561.method_43470(packet.comp_1102().comp_1090()));
    }

    /** Sends a command to the server. */
    public void method_45731(String command) {
        System.out.println("> /" + command);
        ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
    }
}
