/*
 * Holds a command name and its payload string; Device queues these for pickup.
 */
package com.velsalia.sqramble.server;

public class Command {
    public String cmd;
    public String payload;

    public Command() {
    }

    public Command(String cmd,String payload) {
        this.cmd = cmd;
        this.payload = payload;
    }
}
