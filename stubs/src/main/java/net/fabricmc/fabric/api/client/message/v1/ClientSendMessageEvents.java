// Stand-in for Fabric API's ClientSendMessageEvents: a command the client sends to the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = new Event<>(listeners -> command ->
            listeners.forEach(listener -> listener.onSendCommand(command)));

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface Command {
        void onSendCommand(String command);
    }
}
