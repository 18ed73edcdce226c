/*
 * Receives JSON commands and multipart uploads for a server that spreads one picture across many
 * phone or tablet screens. `handler` parses each request body and passes it to one do-method per
 * command. The do-methods read and change the shared static state in `Sqramble`: projects, devices
 * by session id, projects by pin, and users. They queue image commands on `Device` objects, which
 * `doQuery` hands back to each polling device. Join and leave events go to `controller` as
 * notifications that control pages poll. The emit methods build HTML list fragments that `doEmit`
 * runs through a script engine.
 */
package com.velsalia.sqramble.server;

import com.velsalia.sqramble.image.JigSaw;
import com.velsalia.sqramble.image.OrderAnalysis;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.StringUtil;

public class SkramblerHandler {
    
    Gson gson = new Gson();

    /**
     * Holds the registered control pages and their pending join and leave notifications; each
     * handler instance has its own.
     */
    Controller controller = new Controller();

   /**
    * Sixteen test-pattern image names, one per join position; the list size is also the most
    * devices one project accepts in doJoin.
    */
   static List<String>digitsFile = new ArrayList<>();
   static {
    digitsFile.add("upc-a_00000000000.png");
    digitsFile.add("upc-a_00000000001.png");
    digitsFile.add("upc-a_00000000002.png");
    digitsFile.add("upc-a_00000000003.png");
    digitsFile.add("upc-a_00000000004.png");
    digitsFile.add("upc-a_00000000005.png");
    digitsFile.add("upc-a_00000000006.png");
    digitsFile.add("upc-a_00000000007.png");
    digitsFile.add("upc-a_00000000008.png");
    digitsFile.add("upc-a_00000000009.png");
    digitsFile.add("upc-a_00000000010.png");
    digitsFile.add("upc-a_00000000011.png");
    digitsFile.add("upc-a_00000000012.png");
    digitsFile.add("upc-a_00000000013.png");
    digitsFile.add("upc-a_00000000014.png");
    digitsFile.add("upc-a_00000000015.png");

   }

   private static String APIKEY = "YOUR_API_KEY";

    /**
     * Returns true when s appears anywhere inside any of the pattern file names, e.g.
     * "00000000003" matches the fourth entry; a short value like "1" matches several entries, and
     * the first match ends the loop.
     */
    public static boolean screenBarCode(String s){
        for(String test : digitsFile){
            if(test.indexOf(s) > -1) {
                return true;
            }
        }
        return false;
    }

    
/**
 * Reads the whole body with the platform default charset, parses it as a JSON object and
 * dispatches on the exact, case-sensitive value of "command". Every branch returns a JSON string
 * rather than throwing for bad commands.
 */
public String handler(HttpServletRequest request, InputStream in) throws Exception {
        
        String data = new String(in.readAllBytes());
        Map<String,Object>m = gson.fromJson(data, Map.class);
        if(m == null) m = new HashMap<>();   //An empty body holds no command
        // A non-string "command" value (e.g. a number, which Gson gives as Double) makes this cast
        // throw a ClassCastException out of the handler.
        String cmd = (String) m.get("command");

        // For a missing or unknown command, the client's own request map is echoed back with
        // error, message and the raw body added.
        if(cmd == null) {
            m.put("error", true);
            m.put("message","No command given");
            m.put("original",data);
            return(gson.toJson(m));
        } else if (cmd.equals("login")){
            return doLogin(request, m);
        } else if (cmd.equals("query")){
            return doQuery(m);
        } else if (cmd.equals("deviceattributes")){
            return doGetDeviceAttributes(m);
        } else if (cmd.equals("createproject")){
            return doCreateProject(m);
        } else if (cmd.equals("emit")) {
            return doEmit(m);
        } else if (cmd.equals("getproject")) {
            return doGetProject(m);
        }  else if (cmd.equals("listprojects")) {
            return doListProjects(m);
        }  else if (cmd.equals("join")) {
            return doJoin(m);
        }  else if (cmd.equals("leave")) {
            return doLeave(m);
        } else if (cmd.equals("registercontroller")){
            return doController(true,m);
        } else if (cmd.equals("deregistercontroller")){
            return doController(false,m);
        } else if (cmd.equals("controlrefresh")) {
            return doControlRefresh(m);
        } else if (cmd.equals("sendtestpattern")) {
            return doTestPattern(m);
        } else if (cmd.equals("listdevices")) {
            return doListDevices(m);
        } else if (cmd.equals("distribute")) {
            return doDistribute(m);
        } else if (cmd.equals("setpin")) {
            return doSetPin(m);
        } else if (cmd.equals("deletefile")) {
            return doDeleteFile(m);
        } else if (cmd.equals("deleteproject")) {
            return doDeleteProject(m);
        }
        System.err.println("Unknown " + cmd);
        m.put("error", true);
        m.put("message","No such command: " + cmd);
        m.put("original",data);
        return(gson.toJson(m));
    }

    /**
     * Refuses to delete an image that any project still uses, then removes it from www/images.
     * Each failure returns error true with a message; success returns only the message.
     */
    private String doDeleteFile(Map m) {
        Map response = new HashMap<String,Object>();
        String name = (String)m.get("name");
        // A non-empty list holds the names of projects pinned to this file, and they are shown in
        // the message.
        List<String>list = Sqramble.getProjectFromFile(name);
        if(list.size() > 0){
            response.put("error",true);
            response.put("message","Can't delete image, is pinned to: " + list);
            return gson.toJson(response);
        }
        File f = new File("www/images/" + name);
        // Path.startsWith compares whole name elements after normalizing, e.g. "../x.png" gives
        // www/images/../x.png, which normalizes to www/x.png and is rejected.
        if(!f.exists() || !f.toPath().normalize().startsWith("www/images")){
            response.put("error",true);
            response.put("message","File did't exist, internal error");
            return gson.toJson(response);
        }
        boolean deleted = f.delete();
        if(!deleted){
            response.put("error",true);
            response.put("message","File did't delete, internal error");
            return gson.toJson(response);
        }
        response.put("message","File was deleted!");
        return gson.toJson(response);
    }

    /**
     * Any exception from deleteProject is turned into error and message fields; on success the
     * response is an empty object.
     */
    private String doDeleteProject(Map m) {
        Map response = new HashMap<String,Object>();
        String name = (String)m.get("name");
        try {
            Sqramble.deleteProject(name);
        } catch(Exception e){
            response.put("message",e.toString());
            response.put("error",true);
        }
        return gson.toJson(response);
    }

/**
 * add true registers the page id for notifications, false removes it; the response is always an
 * empty object.
 */
private String doController(boolean add, Map m) {
        Map response = new HashMap<String,Object>();
        String id = (String)m.get("pageid");
        if(add) {
            controller.registerControlPage(id);
        } else {
            controller.deRegisterPage(id);
        }
        return gson.toJson(response);
    }

/**
 * Returns whatever notifications the controller holds for this page id under "actions".
 */
private String doControlRefresh(Map m) {
        Map response = new HashMap<String,Object>();
        String id = (String)m.get("pageid");
        List list = controller.getNotifications(id);
        response.put("actions",list);
        return gson.toJson(response);
    }

/**
 * Binds a pin to a project so devices can join it with that pin. Any project already on the pin,
 * and any other pin already on this project, is closed first. Its devices are sent the closed
 * image, so each pin maps to at most one project and each project to at most one pin.
 */
private String doSetPin(Map m) {
        Map response = new HashMap<String,Object>();
        String pin = (String)m.get("pin");
        String project = (String)m.get("project");

        // Checked before any map changes, so an unknown project leaves all existing pin bindings
        // untouched.
        if(project == null || Sqramble.getProject(project) == null){
            response.put("message","Can't start project '" + project + "'");
            response.put("error",true);
            return gson.toJson(response);
        }

        //See if there is a project associated with this, remove if so
        SkramblerProject p = Sqramble.pinProjects.get(pin);
        if(p != null) {
            dereferenceDevices(p);
        }
        //Remove this pin, and remove this project Associated with any other pin
        Sqramble.pinProjects.remove(pin);
        // Iterates the live entry set of the shared pin map.
        Set<Map.Entry<String,SkramblerProject>>set = Sqramble.pinProjects.entrySet();
        for(Map.Entry<String,SkramblerProject>e:set){
            String key = e.getKey();
            p = e.getValue();
            if(p.projectName.equals(project)){
                // The loop breaks right after this removal, so the iteration never goes on over
                // the changed map.
                Sqramble.pinProjects.remove(key);
                dereferenceDevices(p);
                System.out.println("Removed pin " + pin + " for " + project);
                break;  //There should be only one.
            }
        }
        // The project starts with an empty device list and is reopened for joins even if it was
        // bound and open before.
        SkramblerProject proj = Sqramble.getProject(project);
        proj.connectedDevices.clear();
        Sqramble.pinProjects.put(pin,proj);
        proj.open = true;
        response.put("message",project + " is associated with " + pin);
        System.out.println("Associated pin " + pin + " to " + project);
        return gson.toJson(response);
    }

/**
 * Reports the devices connected to the project bound to the given pin, serialized in join order.
 */
private String doListDevices(Map m) {
        Map response = new HashMap<String,Object>();
        String pin = (String)m.get("pin");
        SkramblerProject p = Sqramble.pinProjects.get(pin);
        response.put("devices",p.connectedDevices);
        return gson.toJson(response);
    }


/**
 * Sends every connected device the closed image, then empties the list and marks the project
 * closed so doJoin refuses it until doSetPin reopens it.
 */
private void dereferenceDevices(SkramblerProject p) {
        for(Device d : p.connectedDevices){
            d.addCommand("image","images/closed.jpg");
        }
        p.connectedDevices.clear();
        p.open = false;
    }

    /**
     * Removes a device from its project and from the global device map, and notifies control pages
     * of the leave. An unknown session id gives an error. A device with no project is only dropped
     * from the map.
     */
    private String doLeave(Map m) {
        Map response = new HashMap<String,Object>();
        String sessionid = (String)m.get("sessionid");
        String username = (String)m.get("username");
        Device d = Sqramble.devices.get(sessionid);
        System.out.println("---------->" + sessionid + " of " + username + " left!");
        if(d == null){
            response.put("error",true);
            response.put("message","No device " + sessionid + " for " + username);
            return gson.toJson(response);
        }
        if(d.project == null){

        } else {
            // Pending commands are cleared before the project lookup so nothing queued for the old
            // project is delivered later.
            d.commands.clear();
            //Not a brand new guy
            for(int i =0; i < Sqramble.projects.size(); i++){
                SkramblerProject p = Sqramble.projects.get(i);
                if(p.projectName.equals(d.project)){
                    //This is the project the device is leaving
                    for(int j =0; j < p.connectedDevices.size(); j++){
                        // Only the first matching session id is removed, and the break stops the
                        // inner scan right after the list shrinks.
                        Device x = p.connectedDevices.get(j);
                        if(x.sessionid.equals(sessionid)){
                            //Need to clear from the device list
                            p.connectedDevices.remove(j);
                            //ADD NOTIFICATION TO SLAVES
                            Map n = new HashMap<>();
                            n.put("cmd","leave");
                            n.put("sessionid",sessionid);
                            n.put("project",p.projectName);
                            controller.addNotification(n);
                            break;
                        }
                    }
                }
            }
        }
        d.commands.clear();
        // After this the device is unknown, so doQuery and doJoin report "No device" for this
        // session id.
        Sqramble.devices.remove(sessionid);
        return gson.toJson(response);
    }

    /**
     * Adds a known device to the open project bound to a pin. The checks run in order: pin,
     * device, open flag, then capacity. If the device was already in this same project, it is
     * taken out and a leave notification sent, so rejoining moves it to the end of the list.
     */
    private String doJoin(Map m) {
        Map response = new HashMap<String,Object>();
        String sessionid = (String)m.get("sessionid");
        String username = (String)m.get("username");
        String pin = (String)m.get("pin");

        Device d = Sqramble.devices.get(sessionid);
        SkramblerProject project = Sqramble.pinProjects.get(pin);
        
        // The pin is checked before the device, so a bad pin is reported even when the session id
        // is also unknown.
        if(project == null){
            response.put("error",true);
            response.put("message","No project associated with pin " + pin);
            return gson.toJson(response);
        }

        if(d == null){
            response.put("error",true);
            response.put("message","No device " + sessionid + " for " + username);
            return gson.toJson(response);
        }

        // Projects are closed by dereferenceDevices and by image analysis in multiPart, which
        // stops late joins once devices have been ordered.
        if(project.open == false){
            response.put("error",true);
            response.put("message","This project is now closed, retry by refreshing your browser");
            return gson.toJson(response);
        }
        
        
        // The scan only matches the project being joined; a device moving from a different project
        // is not removed from that project's list here.
        if(d.project == null){

        } else {
            d.commands.clear();
            //Not a brand new guy
            for(int i =0; i < Sqramble.projects.size(); i++){
                SkramblerProject p = Sqramble.projects.get(i);
                if(p.projectName.equals(project.projectName)){
                    //We're joining the same project
                    for(int j =0; j < p.connectedDevices.size(); j++){
                        Device x = p.connectedDevices.get(j);
                        if(x.sessionid.equals(sessionid)){
                            //Need to clear from the device list
                            p.connectedDevices.remove(j);
                            //ADD NOTIFICATION TO SLAVES
                            Map n = new HashMap<>();
                            n.put("cmd","leave");
                            n.put("sessionid",sessionid);
                            n.put("project",p.projectName);
                            controller.addNotification(n);
                            break;
                        }
                    }
                }
            }
        }

        // Capacity equals the number of pattern images, 16, so every joined device has its own
        // pattern index.
        if(project.connectedDevices.size() >= digitsFile.size()){
            response.put("error",true);
            response.put("message","This project already has " + digitsFile.size() + " devices");
            return gson.toJson(response);
        }

        // Resets the device before it is attached, so stale commands from an earlier session are
        // not shown.
        d.clear();  //Clear commands and old references
        d.project = project.projectName;

        System.out.println("-----------------\nAdding device: " + gson.toJson(d));
        // contains relies on Device equality; after the rejoin removal above, a duplicate normally
        // exists only if the same object is still listed.
        if(!project.connectedDevices.contains(d)){

            // The join position is the list size before adding, and the pattern image uses size
            // minus one after adding, so both match. For example, with three devices already
            // joined, the new one gets sequence 3 and pattern digitsFile.get(3).
            d.loginSequence = project.connectedDevices.size();
            project.connectedDevices.add(d);

            //ADD NOTIFICATION
            Map n = new HashMap<>();
            n.put("cmd","join");
            n.put("sessionid",d.sessionid);
            n.put("project",project.projectName);
            controller.addNotification(n);  //Add the notification

            System.out.println(d.sessionid + " has joined project " + project.projectName + " as index " + (project.connectedDevices.size() -1));
            //The devices have to be in the right order
            d.addCommand("image","digits/" + digitsFile.get(project.connectedDevices.size() -1));   //File based on sequence
        } else {
            response.put("error",true);
            response.put("message","This device is already registered!");
            return gson.toJson(response);
        }

        return gson.toJson(response);
    }

    /**
     * Resends each device of the named project its pattern image by its current list position. The
     * message lists the session ids that were reached, one per line; no match gives an empty list.
     */
    private String doTestPattern(Map m) {
        Map response = new HashMap<String,Object>();
        String project = (String)m.get("project");
        
        String msg = "";

        for(SkramblerProject p : Sqramble.projects){
            if(p.projectName.equals(project)) {
                //GOT IT
                int i = 0;
                for(Device d : p.connectedDevices){
                    d.addCommand("image","digits/" + digitsFile.get(i));   //File based on sequence

                    msg = msg + d.sessionid + "\n";
                    i++;
                }
            }
        }
        
        response.put("message","Pattern sent to: " + msg);
        return gson.toJson(response);
    } 

    /**
     * Rebuilds the workspace of the named project and points each connected device, in list order,
     * at its piece workspace/<project>/D<i>.jpg. The response lists each device's id, join
     * sequence and physical order, and any exception becomes error and message.
     */
    private String doDistribute(Map m) {
        Map response = new HashMap<String,Object>();
        String project = (String)m.get("project");
        
        String msg = "";

        for(SkramblerProject p : Sqramble.projects){
            if(p.projectName.equals(project)) {
                //GOT IT
                try {
                   // Runs before the commands are queued, so the piece files should exist when
                   // devices poll for them.
                   p.createWorkSpace();
                    int i = 0;
                    List list = new ArrayList<>();
                    for(Device d : p.connectedDevices){
                        d.addCommand("image","workspace/" + project + "/D" + i + ".jpg"); 
                        msg = msg + msg + d.sessionid + " ";
                        i++;

                        Map mx = new HashMap<>();
                        mx.put("id",d.sessionid);
                        mx.put("loginsequence",d.loginSequence);
                        mx.put("physicalorder",d.physicalOrder);
                        list.add(mx);
                        
                    }
                    response.put("devices",list);   //List of devices with their order
                } catch(Exception e){
                    response.put("error",true);
                    response.put("message",e.toString());
                    e.printStackTrace();
                }
            }
        }
        
        return gson.toJson(response);
    } 

    /**
     * Polling call made by each device, giving its current image command and join position; an
     * unknown session id gives an error.
     */
    private String doQuery(Map m){

        Map response = new HashMap<String,Object>();
        String sessionid = (String)m.get("sessionid");
        Device d = Sqramble.devices.get(sessionid);
        if(d == null){
            response.put("error",true);
            response.put("message","No device " + sessionid);
            return gson.toJson(response);
        }
        // The value comes straight from Device.getCommand.
        response.put("image",d.getCommand());
        response.put("sequence",d.loginSequence);   //What position is this device in...
        return gson.toJson(response);
    }

    /**
     * Returns the parsed project.json of every entry under www/workspace, sorted by path so the
     * order is alphabetical and stable.
     */
    public String doListProjects(Map m){
        Map response = new HashMap<String,Object>();

        List<Map>projects = new ArrayList<>();
        
        File[] filez = new File("www/workspace").listFiles();
        // Each entry is taken to be a project directory; the first unreadable project.json aborts
        // the whole listing with an error rather than skipping that project.
        Arrays.sort(filez);
        for(File file : filez){
            String fname = file.getPath() + "/project.json";
            String content = null;
            try {
                content = new String(Files.readAllBytes(Paths.get(fname)), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
                response.put("error",true);
                response.put("message",e.toString());
                return gson.toJson(response);
            }
            // Gson parses into a generic Map, so numeric fields such as rows and cols come back as
            // doubles in the JSON output.
            Map x = gson.fromJson(content,Map.class);
            projects.add(x);
        }
        response.put("projects",projects);
        return gson.toJson(response);
    }
    
    /**
     * Passes the user-agent string to the shared classifier client and returns its attribute map;
     * error is always false.
     */
    public String doGetDeviceAttributes(Map m){
        Map response = new HashMap<String,Object>();
        String ua = (String)m.get("useragent");
        Map<String,String>attrs = Sqramble.client.classify(ua);
        response.put("attributes",attrs);
        response.put("error",false);
        return gson.toJson(response);
    }

    /**
     * Returns the in-memory project with the given name and its bound pin. With duplicate names
     * the last match wins, and with no match only error false is sent.
     */
    public String doGetProject(Map m){
        Map response = new HashMap<String,Object>();
        String name = (String)m.get("project");
        for(SkramblerProject p : Sqramble.projects){
            if(p.projectName.equals(name)){
                //Got it!
                response.put("project",p);
                response.put("pin", Sqramble.findPin(p));
            }
        }

        response.put("error",false);
        return gson.toJson(response);
    }

    /**
     * Checks the username and password against the in-memory users by exact string comparison. On
     * success it stores the name and role in the HTTP session and returns the requested page as
     * newPage. On failure it returns "Unknown user" without creating a session.
     */
    private String doLogin(HttpServletRequest request, Map m) {
        boolean ok = false;
        String role = null;
        Map response = new HashMap<String,Object>();
        String message = null;
        String who = (String)m.get("username");
        String pass = (String)m.get("password");
        String page = (String)m.get("page");
        // The first user whose name and password both match supplies the role.
        for(User u : Sqramble.users){
            if(u.username.equals(who) && u.password.equals(pass)){
                ok = true;
                role = u.role;
                break;
            }
        }
        if(!ok) {
            response.put("error", true);
            response.put("message","Unknown user");
            return gson.toJson(response);
        }
        HttpSession session = request.getSession();
        session.setAttribute("username",who);
        session.setAttribute("role",role); //MUST have it...
        response.put("newPage", page);
        response.put("message", "logged in ok!");
        return gson.toJson(response);
    }

    /**
     * Handles multipart uploads for three targets, picked by substring of the request path:
     * upload-image, query-barcodes and analyze-image. The file is read fully into memory first.
     * The name, res and columns fields must be present for every target, and any failure before
     * the target branches is thrown to the caller.
     */
    public String multiPart(String target, Request baseRequest,HttpServletRequest request,MultipartConfigElement config) throws Exception{

        // getSession(false) does not create a session, so this expects the caller to have logged
        // in through doLogin.
        HttpSession session = request.getSession(false);
        String user = (String)session.getAttribute("username");
        // Jetty needs the multipart config set on the base request before getParts, or the parts
        // cannot be parsed.
        baseRequest.setAttribute("org.eclipse.jetty.multipartConfig", config);
        
        Collection<Part> parts = request.getParts();
        for(Part part : parts){
            System.out.println("" + part.getName());
        }
       
        Part filePart = request.getPart("file");
        String name = null;
        InputStream imageStream = filePart.getInputStream();
        byte resultBuff[] = new byte[0];
        byte buff[] = new byte[4096];
        int k = -1;
        String type = null;
        long fileLoad = System.currentTimeMillis();
        // Each chunk grows the buffer by copying into a new array of the combined length, e.g. two
        // reads of 4096 and 100 bytes give a 4196-byte result.
        while((k = imageStream.read(buff,0,buff.length)) > -1 ){
            byte tbuff[] = new byte[resultBuff.length + k];
            System.arraycopy(resultBuff,0,tbuff,0,resultBuff.length);
            System.arraycopy(buff,0,tbuff,resultBuff.length,k);
            resultBuff = tbuff;
            System.out.println("" + k + " (partial read) bytes read");
        }
        fileLoad = System.currentTimeMillis() - fileLoad;
        System.out.println("" + resultBuff.length + " TOTAL bytes read in " + fileLoad + " ms.");

        int rc = 0;
        byte bytes[] = null;
        // An empty file part throws instead of returning JSON, so the caller must handle this
        // exception.
        if(resultBuff.length == 0){
            throw new Exception("No file provided");
        }

//Name
        bytes = new byte[1024];
        // Each text field is read with a single read into a 1024-byte buffer, so only the first
        // read's bytes are kept.
        Part namePart = request.getPart("name");
        InputStream nameStream = namePart.getInputStream();
        rc = nameStream.read(bytes);
        name = new String(bytes,0,rc);
        type = filePart.getContentType();
        // Turns a MIME type into an extension, e.g. "image/png" becomes ".png", added only when
        // the given name has no dot.
        type = type.replace("image/",".");
        if(name.indexOf(".") == -1){
            name += type;   //add type
        }

/*
 *  Now the resolution:
 */
        Part resPart = request.getPart("res");
        // An empty res field reads -1 and new String then throws; res is later parsed as an
        // integer for the analysis targets.
        InputStream resStream = resPart.getInputStream();
        rc = resStream.read(bytes);
        String res = new String(bytes,0,rc);
/*
 *  Now columns:
 */    
        Part colsPart = request.getPart("columns");
        InputStream colsStream = colsPart.getInputStream();
        rc = colsStream.read(bytes);
        String cols = rc < 0 ? "" : new String(bytes,0,rc);   //An empty field reads as -1
        long orderTime = 0;
        
        Map response = new HashMap<String,Object>();

        // Plain image uploads keep the client's name, are refused if the normalized path leaves
        // www/images, overwrite any existing file, and return an empty object.
        if(target.contains("upload-image")){   //Uploading to the images folder
            if(!new File("www/images/" + name).toPath().normalize().startsWith("www/images")){
                throw new Exception("Can't save outside www/images: " + name);
            }
            FileOutputStream fos = new FileOutputStream("www/images/" + name);
            fos.write(resultBuff);
            fos.close();
            return(gson.toJson(response));
        }
 
        //WORK WITH ANALYZED - THESE FILES ARE IN THE /analysis folder, not images -----------------------------------------------------
        name = UUID.randomUUID().toString() + type;
        // The analysis targets save under a fresh random UUID plus the type, so uploads never
        // overwrite each other.
        response.put("analysis","www/analysis/" + name);
        response.put("filesize", resultBuff.length);
            
        // Saves the photo, then asks OrderAnalysis for its grid geometry and the entities it
        // found, using res and, when given, the column count. Analysis errors become error fields,
        // and the timings are always reported.
        if(target.contains("query-barcodes")){   //Uploading to the analysis folder
            bytes = new byte[1024];
            String fname = "www/analysis/" + name;
            Part projectPart = request.getPart("project");
            resStream = projectPart.getInputStream();
            rc = resStream.read(bytes);
            // Reads the project field into name; fname was fixed beforehand, so the saved path
            // still uses the UUID name.
            name = new String(bytes,0,rc);
            FileOutputStream fos = new FileOutputStream(fname);
            fos.write(resultBuff);
            fos.close();

            orderTime = System.currentTimeMillis();
            OrderAnalysis anlz = null;
            // cols is "" when the columns field was empty, which picks the constructor without a
            // column count.
            if(cols == null || cols.length() == 0) {
                anlz = new OrderAnalysis(fname, Integer.parseInt(res));    //do the resolution meth
            } else {
                anlz = new OrderAnalysis(fname, Integer.parseInt(res), Integer.parseInt(cols));    //do the resolution meth
            }
            try {
                // geom[0] is reported as rows and geom[1] as cols.
                int[]geom = anlz.getGeometry();
                response.put("rows",geom[0]);
                response.put("cols", geom[1]);
                response.put("order", anlz.getEntities());
            } catch(Exception error){
                response.put("error",true);
                response.put("message", error.toString());
            }

            orderTime = System.currentTimeMillis() - orderTime;
            response.put("filereadtime",fileLoad);
            response.put("imageprocesstime",orderTime);
            return(gson.toJson(response));
        }
        //WORK WITH ANALYZED - THESE FILES ARE IN THE /analysis folder, not images -----------------------------------------------------
        if(target.contains("analyze-image")){   //Uploading to the analysis folder
            bytes = new byte[1024];
            // Saves a photo of the project's devices, closes the project to joins, and analyzes
            // the photo against the connected devices. It then builds the jigsaw pieces from the
            // project image and replaces the device list with the analysis result, whose order
            // doDistribute uses.
            String fname = "www/analysis/" + name;
            Part projectPart = request.getPart("project");
            resStream = projectPart.getInputStream();
            rc = resStream.read(bytes);
            name = new String(bytes,0,rc);
            FileOutputStream fos = new FileOutputStream(fname);
            fos.write(resultBuff);
            fos.close();

            // name now holds the project field; an unknown project gives null here and a
            // NullPointerException on the next line, outside the try.
            SkramblerProject p = Sqramble.getProject(name);
            p.open = false; //NOT Accepting connections at this point...
           
            orderTime = System.currentTimeMillis();
            // Built outside the try, so a failing constructor or a bad res throws out of multiPart
            // instead of giving an error field.
            OrderAnalysis anlz = new OrderAnalysis(p.connectedDevices, fname, Integer.parseInt(res));    //do the resolution meth
            try {
                int[]geom = anlz.getGeometry();
                response.put("rows",geom[0]);
                response.put("cols", geom[1]);
                // The JigSaw is built only for its constructor's work on p.image and p.workFiles,
                // using the grid found in the photo.
                new JigSaw(geom[0],geom[1],p.image,p.workFiles);
                // Replaces the project's device list with the list from the analysis, so later
                // distribution follows this order.
                p.connectedDevices = anlz.findImages();
                response.put("devices",p.connectedDevices);
                response.put("rows",geom[0]);
                response.put("cols", geom[1]);
            } catch(Exception error){
                response.put("error",true);
                response.put("message", error.toString());
                error.printStackTrace();
            }

            orderTime = System.currentTimeMillis() - orderTime;
            response.put("filereadtime",fileLoad);
            response.put("imageprocesstime",orderTime);
            return(gson.toJson(response));
        }

        // A target matching none of the three branches still gets a JSON error, after the file and
        // fields were already read.
        System.err.println("Unknown command: " + target);
        response.put("error",true);
        response.put("message","Unknown command");
        return(gson.toJson(response));
    }

    /**
     * Runs one of the mosaic emit methods in a Nashorn engine and returns its result as a string
     * under "returns".
     */
    public String doEmit(Map m){
        Map response = new HashMap<String,Object>();
        String function = (String)m.get("function");
        //Only the emit calls below are run, never a client's own script
        if(function == null || !function.matches("\\s*mosaic\\.(emitProjectsAsList|emitOpenMosaicsForCreate|emitOpenMosaicsForControl|printSessions)\\(\\)\\s*;?\\s*"
                + "|\\s*mosaic\\.emitFileAsListItems\\((\"\\w[\\w/]*\"|'\\w[\\w/]*')\\)\\s*;?\\s*")){
            response.put("error",true);
            response.put("message","Not an emit function: " + function);
            return gson.toJson(response);
        }
        // A new engine per call keeps bindings from leaking between requests; the engine may be
        // absent on runtimes without Nashorn.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        // Binds the script name mosaic to Sqramble.mosaic, the object the matched calls run
        // against.
        engine.put("mosaic",Sqramble.mosaic);
        String res = "";
        try {
             res = "" + engine.eval(function);
        } catch(ScriptException e){
            // Script errors are returned in "returns" as text, without the error flag.
            res = e.toString();
            e.printStackTrace();
        }

        response.put("returns",res);
        return gson.toJson(response);
    }

    /**
     * Creates a project from its name, image and optional rows and cols. It writes project.json
     * into a new workspace and adds it to the in-memory list. A duplicate name or a missing image
     * gives an error before any files are written.
     */
    public String doCreateProject(Map m){
        Map response = new HashMap<String,Object>();
        String name = (String)m.get("project");
        // Gson parses all JSON numbers as Double, and intValue truncates, e.g. 3.7 becomes 3; a
        // string value here throws a ClassCastException.
        Double rows = (Double)m.get("rows");
        Double cols = (Double)m.get("cols");
        String image = (String)m.get("image");
        
        SkramblerProject p = Sqramble.getProject(name);

        if(p != null){
            response.put("error",true);
            response.put("message","Project already exists");
            return gson.toJson(response);
        }

        p = new SkramblerProject();
        p.projectName = name;
        p.image = image;
        if(rows != null) p.rows = rows.intValue();
        if(cols != null) p.cols = cols.intValue();
        if(image == null){
            response.put("error",true);
            response.put("message","Can't make project 'null'");
            return gson.toJson(response);
        }


        // The type is the last extension, e.g. "cat.photo.jpg" gives ".jpg"; a name starting with
        // its only dot, such as ".jpg", gets no type.
        int i  = image.lastIndexOf(".");
        if(i > 0){
            p.type = image.substring(i);
        }

        response.put("error",false);

        try {
            // createWorkSpace is expected to set p.workFiles, which the project.json path below
            // uses.
            p.createWorkSpace();
        } catch(Exception e){
            e.printStackTrace();
            response.put("error",true);
            response.put("message",e.toString());
            return gson.toJson(response);
        }
        File f = new File(p.workFiles + "/project.json");
        String data =  gson.toJson(p);
        try {
            Files.write(Paths.get(f.getPath()),data.getBytes());
        } catch(IOException e){
         e.printStackTrace();
            response.put("error",true);
            response.put("message",e.toString());
            return gson.toJson(response);
        }
        
        // The project joins Sqramble.projects only after project.json is written, so a failed
        // write leaves it out of the in-memory list.
        response.put("project",name);
        Sqramble.projects.add(p);   //Always need to maintain this
        return gson.toJson(response);
    }

    /**
     * Builds one clickable list item per regular file in dir, sorted by path. Each item shows a
     * thumbnail and the name, and clicking calls fileSelect with the file's full path.
     * Subdirectories are skipped.
     */
    public String emitFileAsListItems(String dir){
        String str = "";
        File []files = new File(dir).listFiles();
        Arrays.sort(files);
        for(File file : files){
            if(file.isFile()){
                // The displayed name is XML-escaped for the HTML text and the src attribute.
                String name = StringUtil.sanitizeXmlString(file.getName());
                // gson.toJson wraps the path in double quotes with HTML-sensitive characters
                // escaped, so it forms a JavaScript string literal inside the single-quoted
                // onclick.
                String res = "<li 'id='"+ name + "'" + " class='list-group-item'>"
                + "<a onclick='fileSelect(" + gson.toJson(dir + "/" + file.getName()) +  ");'>"
                + "<img class='flag' src='" + StringUtil.sanitizeXmlString(dir) + "/" + name + "'" + " alt='' width='20%'/>" + name
                +"<span class='value'>" + name + "</span>"
                + "</a></a></li>";
                str = str + res + "\n";
            }
        }
        return(str);
    }

    /**
     * Lists the project names as HTML items, each XML-escaped; the click handler calls fileSelect
     * with no arguments.
     */
    public String emitProjectsAsList(){
        
        String str = "";
        
        // Names are copied out of the shared project list before the HTML is built.
        List<String>projects = new ArrayList<>();
        for(SkramblerProject p : Sqramble.projects){
            projects.add(p.projectName);
        }
        for(String s : projects){
            s = StringUtil.sanitizeXmlString(s);
            String res = "<li 'id='"+s + "'" + " class='list-group-item'>"
                + "<a onclick='fileSelect();'>"
                + s
                +"<span class='value'>" + s  + "</span>"
                + "</a></a></li>";
            str = str + res + "\n";
        }
        return(str);
    }

    /**
     * Builds one list item per project with its image as a thumbnail and its name, with no click
     * handler.
     */
    public String emitOpenMosaicsForCreate(){
        
        String str = "";
       
        String imageFile = null;
        for(SkramblerProject m : Sqramble.projects){
            try {
                // An exception here is only printed, and the item is still built with the image
                // value still held from before.
                imageFile = m.getProjectImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String res = "<li" + " class='list-group-item'>"
            + "<img " + " height='10%' width='10%' src='" + StringUtil.sanitizeXmlString(imageFile) + "'/>"
            + "<span class='value'> "
            + " " + StringUtil.sanitizeXmlString(m.projectName)
            + "</span></li>";
            str += res;
        }
        return(str);
    }

    /**
     * Builds one list item per project whose click calls projectSelect with the name as a
     * Gson-quoted literal, showing the XML-escaped name.
     */
    public String emitOpenMosaicsForControl(){
        
        String str = "";
       for(SkramblerProject m : Sqramble.projects){
            String name = StringUtil.sanitizeXmlString(m.projectName);
            String res = "<li class='list-group-item'>"
                + "<a onclick='projectSelect(" + gson.toJson(m.projectName) + ");'>"
                + name
                +"<span class='value'>" + name  + "</span>"
                + "</a></li>";
            str +=res;
        }
        return(str);
    }

    /**
     * Returns the sessions reported by CustomListener as pretty-printed JSON.
     */
    public String printSessions() {
        
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        List list = CustomListener.getSessions();
        return(gson.toJson(list));

    }
}
