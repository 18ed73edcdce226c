/*
 * Keeps one project's settings and connected devices, filled by Gson from each workspace folder's
 * project.json. createWorkSpace and getProjectImage both first pass the name through
 * workspacePath, which throws when the name would leave www/workspace or be that folder itself.
 */
package com.velsalia.sqramble.server;

import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The configuration for a project.
 */
public class SkramblerProject {

    public String projectName, image;         // Configuration information for this project
    public int rows, cols;
    public String workFiles; 	    // The folder where all the project files are stored. Must not conflict between projects

    public List<Device> connectedDevices = new ArrayList<Device>(); // The list of connected devices for this project.		
    public boolean open = false;
    public String type;
    
    public void createWorkSpace() throws Exception {
        workspacePath(projectName);
        workFiles = "www/workspace/" + projectName;
        File f = new File(workFiles);
        if (! f.exists()) {
        	f.delete();
        }
        f.mkdir();
   }
   
   public String getProjectImage() throws Exception {
  	 // Reads the image from the file on disk, not from the field, and returns null if the JSON has
  	 // no image entry.
  	 byte [] encoded = Files.readAllBytes(workspacePath(projectName).resolve("project.json"));
  	 String s = Charset.defaultCharset().decode(ByteBuffer.wrap(encoded)).toString();
  	 Gson gson = new Gson();
  	 Map<String,Object> project = gson.fromJson(s, Map.class);
  	 return (String) project.get("image");
  }

   private static Path workspacePath(String name) throws Exception {
  	 Path base = Paths.get("www/workspace").toAbsolutePath().normalize();
  	 // For example, a/../b normalizes to base/b and passes, while ../x or an empty name throws.
  	 Path dir = base.resolve(name == null ? "" : name).normalize();
  	 if (!dir.startsWith(base) || dir.equals(base)) {
  		 throw new Exception("Invalid project name: " + name);
  	 }
  	 return dir;
  }
}
