/*
 * Buffers notification maps for one named page; getNotifications returns a copy of the buffer and
 * empties it, so each notification is handed out once.
 */
package com.velsalia.sqramble.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PageController { 
    public String name; 

    public PageController(String name) {
        this.name = name;
    }

   public List<Map> notifications = new ArrayList();

   public void add(Map s) {
     notifications.add(s);
   }
  

   public List<Map> getNotifications() {
     List list = new ArrayList();
     list.addAll(notifications);
     notifications.clear();
     return list;
   }
   
}
