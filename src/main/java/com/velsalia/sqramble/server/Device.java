/*
 * Holds the state of one connected device: its session details, a queue of pending commands, and
 * its physicalOrder, which compareTo uses so that sorting puts devices in on-screen order.
 */
package com.velsalia.sqramble.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * A device is what connects to the server.
 */

public class Device implements Comparable {
    
    public String ip = "0.0.0.0";
    public Map attributes = new HashMap();
    public String project;
    public String image;
    public String sessionid;
    /**
     * A value of -1 means not yet placed; it sorts ahead of any placed device.
     */
    public int physicalOrder = -1;
    public int loginSequence;
    public boolean orientationSupported = false;
    
    // pending commands, handed out oldest first
    List<Command> commands = new ArrayList();
    
    public String barcode;
 
    public Command getCommand() {
        if( commands.size() == 0 ) {
            return null;
        }
        return commands.remove(0);
    } 
    
    /**
     * The target string becomes the command's payload.
     */
    public void addCommand(String cmd,String target ) {
        Command c = new Command(cmd,target);
        commands.add(c);
    }
    
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a Device; equal physical orders
        // compare as 0.
        Device other = (Device)o;
        
        if( physicalOrder > other.physicalOrder ) {
            return 1;
        } else if( physicalOrder < other.physicalOrder ) {
            return -1;
        } else { 
            return 0;
        }
    }
    
    /*
     * Clears the pending commands and the order.
     */
    public void clear() {
        // Attributes, barcode and session fields are kept.
        commands.clear();
       loginSequence = -1;
       physicalOrder = -1;
    }
}
