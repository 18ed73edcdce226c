/*
 * Keeps one PageController per page name and routes notifications to them. Registering an existing
 * name does nothing, addNotification appends the same map to every registered page, and
 * getNotifications drains the named page's queue.
 */
package com.velsalia.sqramble.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Controller {
    
    List<PageController> pages = new ArrayList();
    
    public void registerControlPage( String name ) {
        for( int i=0; i<pages.size(); i++ ) {
            PageController page = pages.get(i);
            if( page.name.equals(name ) ) {
                return;
            }
        }
        PageController p = new PageController(name);
        pages.add(p);
    }
    
    
    /**
     * Removes only the first page with that name; unknown names are ignored.
     */
    public void deRegisterPage( String name ) {
     for( int i=0; i<pages.size(); i++ ) {
            PageController page = pages.get(i);
            if( page.name.equals(name ) ) {
                pages.remove(i);
                return;
            }
        }
        
    }
    
    public void addNotification( Map s ) {
         for( int i=0; i<pages.size(); i++ ) {
            PageController page = pages.get(i);
            page.add(s);
         }
    }
      
    /**
     * An unknown name gets a new empty list rather than null.
     */
    public List<Map> getNotifications( String name ) {
           for( int i=0; i<pages.size(); i++ ) {
            PageController page = pages.get(i);
            if( page.name.equals(name) ) {
                return page.getNotifications();
           } }
           return new ArrayList();
    }
    
}
