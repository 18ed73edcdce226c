/*
 * Each new HTTP session is registered as a Device keyed by its session id in Sqramble.devices and
 * added to a shared list of live sessions. A destroyed session is removed from that list.
 * getSessions turns the list into plain maps of id and attributes.
 */
package com.velsalia.sqramble.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Makes each new HTTP session a device the server knows, and keeps the live sessions.
 */
public class CustomListener implements HttpSessionListener {

    /**
     * Copy-on-write, so getSessions can iterate while sessions are created or destroyed on other
     * threads without a ConcurrentModificationException.
     */
    static List<HttpSession> sessions = new CopyOnWriteArrayList<HttpSession>();

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        HttpSession session = se.getSession();
        Device d = new Device();
        d.sessionid = session.getId();
        Sqramble.devices.put(d.sessionid, d);
        sessions.add(session);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        sessions.remove(se.getSession());
    }

    /**
     * One map per live session: its id and its attributes.
     */
    public static List<Map> getSessions() {
        List<Map> list = new ArrayList<>();
        for (HttpSession session : sessions) {
            Map<String,Object> attributes = new HashMap<>();
            // Collections.list copies the attribute names into a list before any value is read.
            for (String name : Collections.list(session.getAttributeNames())) {
                attributes.put(name, session.getAttribute(name));
            }
            Map<String,Object> m = new HashMap<>();
            m.put("id", session.getId());
            m.put("attributes", attributes);
            list.add(m);
        }
        return list;
    }
}
