// Stand-in for Minecraft's ServerInfo: the entry of the server the client joins.
package net.minecraft;

public class class_642 {
    /** The address. */
    public final String field_3761;

    public class_642(String address) {
        this.field_3761 = address;
    }
}
