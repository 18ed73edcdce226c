package com.velsalia.sqramble.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.devicemap.DeviceMapClient;
import org.apache.devicemap.DeviceMapFactory;
import org.apache.devicemap.loader.LoaderOption;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;

public class Sqramble implements Runnable {

  Thread me;
  int port = 8080; // This web port must be open
  public static List<User> users = new ArrayList<User>();
  public static DeviceMapClient client = DeviceMapFactory.getClient(LoaderOption.JAR);
  
  public static List<SkramblerProject> projects = new ArrayList<SkramblerProject>();
  public static SkramblerHandler mosaic = new SkramblerHandler();  // The coordinator of the various projects.
  public static Map<String, Device> devices = new HashMap<String, Device>(); // All the devices we know on this server
  public static Map<String, SkramblerProject> pinProjects = new HashMap<String, SkramblerProject>(); // pin to project -- this is used by devices. Independent of workspaces

  public static void main(String args[]) throws Exception {
  	String userFile="users.json";
 	  if (args.length > 0) {
 	    userFile=args[0];
 	  }
    new Sqramble(userFile);
  }
  public Sqramble(String userFile) throws Exception {
  	byte [] encoded = Files.readAllBytes(Paths.get(userFile));
  	String s = Charset.defaultCharset().decode(ByteBuffer.wrap(encoded)).toString();
  	Gson gson = new Gson();
  	users = Arrays.asList(gson.fromJson(s, User[].class));
    // The server runs on its own thread so the constructor returns once the user file is read; a
    // bad file throws before any thread starts.
    me = new Thread(this);
    me.start(); 	
  }
  public void run() {
    Server server = new Server(port);
    Handler handler = new Handler();
    
    // Projects load before the server starts, so the first requests already see them.
    loadProjects();
    try {
      // A blank worker name keeps the JSESSIONID cookie equal to the session id devices are known by.
      DefaultSessionIdManager ids = new DefaultSessionIdManager(server);
      ids.setWorkerName("");
      server.setSessionIdManager(ids);
      SessionHandler sh = new SessionHandler();
      sh.addEventListener(new CustomListener());
      sh.setHandler(handler);
      server.setHandler(sh);
      server.start();
      // Blocks this thread until Jetty stops.
      server.join();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  // Find pin number attached to a project
  
  public static String findPin(SkramblerProject project) {
  	// Compares by identity, so only the very object stored in pinProjects matches; a linear scan
  	// over all pins.
  	for (Map.Entry<String, SkramblerProject> entry : pinProjects.entrySet()) {
  		String key = entry.getKey();
  		SkramblerProject p = entry.getValue();
  		if (p == project) return key;
  	}
  	return null; // no pin is attached to this project
  }
  
  // Find and load all the project definitions in the work directory
  public void loadProjects() {
  	Gson gson = new Gson();
    // A fresh install has no www/workspace yet; make it, so there is a folder to list and to create projects in.
    new File("www/workspace").mkdirs();
    File[] files = new File("www/workspace").listFiles();
    // Sorting gives a stable load order by path.
    Arrays.sort(files);
    for (File file: files) {
      if (file.isDirectory()) {
        String fname = file.getPath()+"/project.json";
        String content = null;
        try {
        	content = new String(Files.readAllBytes(Paths.get(fname)), StandardCharsets.UTF_8);
          SkramblerProject project = gson.fromJson(content, SkramblerProject.class);
          projects.add(project);
        } catch (IOException | JsonParseException e) {
        	// A folder without a readable project.json, or with malformed JSON in it, is skipped.
        	System.err.println("Bad project directory: "+file.getPath()+", you need to delete it");
         // continue on -- no project file but a directory
        }
      }
    }
  }

  public static List<String> getProjectFromFile(String name) {
  	List<String> list = new ArrayList<String>();
  	for (SkramblerProject p : projects) {
  		// Substring match, so several projects can match one name; a project with a null image
  		// throws.
  		if (p.image.contains(name)) {
  			list.add(p.projectName);
  		}
  	}
  	return list;
  }
  public static SkramblerProject getProject (String name) {
  	for (SkramblerProject p : projects) {
      if (p.projectName.equals(name)) {
 			  return p;
 			}
     }
   	return null;
  }
  
  /**
   * Removes only the first project with this name; an unknown name returns silently.
   */
  public static void deleteProject (String name) throws Exception {
  	for (int i = 0; i < projects.size(); i++) {
  		SkramblerProject p = projects.get(i);
      if (p.projectName.equals(name)) {
  			if (p.connectedDevices.size() > 0) throw new Exception("Can't delete projects with connected devices");
  			// Delete project workspace
    	  File f = new File(p.workFiles);
   	    String[]myFiles = f.list();
    		// Only plain files can be deleted here; a subfolder that is not empty makes delete
    		// fail and throws, leaving the project listed.
    		for (int j=0; j < myFiles.length; j++) {
    	    File myFile = new File(f, myFiles[j]); 
    	    if (!myFile.delete()) { // remove all the files in this directory
    	    	throw new Exception("Internal error, can't delete file: "+myFiles[j]);
    	    }
    		}
    		boolean deleted = f.delete(); // All files should be deleted
    	  if (! deleted) {
    			throw new Exception("Internal error, can't delete project");
    	  }
    		// The list entry and its pin go only after the folder is gone, so a failure above keeps
    		// the project in the list.
    		pinProjects.values().remove(p);
    		projects.remove(i);
    		return;
   	  }
    }
  }
}
