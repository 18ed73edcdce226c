/*
 * Matches scanned barcode images to devices by their position on screen. A BarCodeScannerX reads
 * the codes from an image file, and organize groups the resulting entities into rows, either by
 * vertical overlap or by a fixed column count, then sorts each row with XComparator. findImages
 * walks those rows in order and uses each entity's number as an index into the shared static
 * device list. It stamps each device with its barcode and reading position, then sorts the list by
 * that position. The constructors run organize before findImages or getGeometry read the rows, and
 * each step dumps its intermediate state to standard output as JSON.
 */
package com.velsalia.sqramble.image;

import com.velsalia.sqramble.server.Device;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvidor.barcode.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderAnalysis {

    /**
     * Pretty-printed, with HTML escaping disabled so characters such as < and & appear literally
     * in the console dumps.
     */
    static Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * Shared by all instances: the constructors that take a list assign it here, so the last one
     * built decides which devices findImages updates.
     */
    static List<Device> devices = new ArrayList();
    BarCodeScannerX scanner;
    List<List<Entity>> rows = new ArrayList();
    
    static {
        // Four sample devices for test(), with login sequences and order attributes 0 to 3; all
        // start unplaced at physical order -1.
        Device d = new Device();
        d.loginSequence = 0;
        d.physicalOrder= -1;
        d.attributes.put("order", 0);
        devices.add(d);
        d = new Device();
        d.loginSequence = 1;
        d.physicalOrder = -1;
        d.attributes.put("order", 1);
        devices.add(d);
        d = new Device();
        d.loginSequence = 2;
        d.attributes.put("order", 2);
        devices.add(d);
        d = new Device();
        d.loginSequence = 3;
        d.attributes.put("order", 3);
        devices.add(d);
    }

    public static void main(String[] args) throws Exception {
        test();
    }

    public static void test() throws Exception {
        // findImages below throws unless the image yields exactly four codes, one per sample
        // device.
        OrderAnalysis o = new OrderAnalysis(devices, "grail4.jpg",4);
        System.out.println(gson.toJson(o.getEntities()));
        int[] g = o.getGeometry();
        System.out.println("Geometry: rows="+g[0]+" x cols="+g[1]);
        System.out.println("---------------------------");
        List<Device> list = o.findImages();
       
        System.out.println(gson.toJson(list));
    }

    /**
     * Groups rows by vertical overlap; see useAlternateFuzz.
     */
    public OrderAnalysis(List<Device> devices, String fileName, int res) throws Exception {
        this.devices = devices;
        scanner = new BarCodeScannerX(fileName, res);
        organize();
    }

    /**
     * Groups rows by a fixed number of columns; see useCols.
     */
    public OrderAnalysis(List<Device> devices,String fileName, int res, int cols) throws Exception {
        this.devices = devices;
        scanner = new BarCodeScannerX(fileName, res);
        organize(cols);
    }

    
    
    /**
     * Keeps whatever static device list is current, initially the four samples.
     */
    public OrderAnalysis(String fileName, int res) throws Exception {
        scanner = new BarCodeScannerX(fileName, res);
        organize();
    }

    public OrderAnalysis(String fileName, int res, int cols) throws Exception {
        scanner = new BarCodeScannerX(fileName, res);
        organize(cols);
    }

    /*
     * This algorithm takes the input images and organizes them into rows and columns.
     * It works under the following assumptions/rules:
     * 
     * - That the images on the screen are arranged in rows and columns
     * - That either a fuzz factor can be applied that allows for some difference
     *      in y coordinate between members of the rows...
     *      OR that the top left of the interface is the start of the first row
     *      
     * Once the images are parsed into rows and columns, those are considered to
     * have the definitive relative order of the devices in the screen.
     */
    public void organize() {
         // Grouping compares entities in the order the scanner returns them, so that order decides
         // the rows; sorting within each row only happens afterwards.
         List<Entity> list = scanner.getCodes();
         System.out.println("UUUUUUUUUUUUUUUUUUUUUUUUU");
         System.out.println(gson.toJson(list));
         System.out.println("UUUUUUUUUUUUUUUUUUUUUUUUUU");
         useAlternateFuzz( list );
         System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
         System.out.println(gson.toJson(rows));
         System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
         for( int i=0; i<rows.size(); i++ ) {
             List<Entity> row = rows.get(i);
             Collections.sort( row , new XComparator());
         }
         System.out.println("------------------------------");
         System.out.println(gson.toJson(rows));
         System.out.println("------------------------------");
         
    }

    public void organize(int cols) {
        List<Entity> list = scanner.getCodes();
        System.out.println("UUUUUUUUUUUUUUUUUUUUUUUUU");
        System.out.println(gson.toJson(list));
        System.out.println("UUUUUUUUUUUUUUUUUUUUUUUUUU");
        useCols(list, cols);
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        System.out.println(gson.toJson(rows));
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        for (int i = 0; i < rows.size(); i++) {
            List<Entity> row = rows.get(i);
            Collections.sort(row, new XComparator());
        }
        System.out.println("------------------------------");
        System.out.println(gson.toJson(rows));
        System.out.println("------------------------------");
    }

    /**
     * What is left after the full rows makes a last, shorter row: with 7 entities and cols 3 rows
     * holds 3 rows. A cols of 0 or less never matches size, so no row is added.
     */
    void useCols(List<Entity> list, int cols) {
        List<Entity> row = new ArrayList();
        for (int k = 0; k < list.size(); k++) {
            Entity x = list.get(k);
            row.add(x);
            if (row.size() == cols) {
                rows.add(row);
                row = new ArrayList();
            }
        }
        if (row.size() > 0 && cols > 0) {
            rows.add(row);
        }
    }
    
    /**
     * Used only by useFuzz: an entity more than 200 away in y from the first entity of the current
     * row starts a new row. For a row starting at y 100, y 290 joins it and y 310 opens a new row
     * that is then measured from 310.
     */
    public static final int FUZZ=200;
    
    void useFuzz(List<Entity> list) {
        List<Entity> x = null;
        int value = -1;
        for (int i = 0; i < list.size(); i++) {
            Entity e = list.get(i);
            // A value of -1 means no row has been opened yet.
            if (value == -1) {
                x = new ArrayList();
                x.add(e);
                rows.add(x);
                value = e.y;
            } else {
                int k = Math.abs(value - e.y);
                if (k > FUZZ) {
                    x = new ArrayList();
                    x.add(e);
                    value = e.y;
                    rows.add(x);
                } else {
                    x.add(e);
                }
            }
        }
    }

    // entities whose vertical spans overlap the previous one belong to the same row
    void useAlternateFuzz(List<Entity> list) {
        List<Entity> x = null;
       
        // Each entity is checked only against the one before it, using the y to lowery span of
        // both; with last spanning 100 to 180, an entity at y 150 joins the row and one at y 200
        // starts a new row.
        Entity last = null;
        for (int i = 0; i < list.size(); i++) {
            Entity e = list.get(i);
            if (last == null) {
                x = new ArrayList();
                x.add(e);
                rows.add(x);
                
            } else {
                 // have we found a row?
                if ((last.y >= e.y && last.y <= e.lowery) ||
                        (e.y >= last.y &&  e.y <= last.lowery)) {
                    // same row continue on...
                    
                   x.add(e);   
                } else {
                   x = new ArrayList();
                   x.add(e);
                   rows.add(x);
                }
            }
           
            // Because the reference moves on every step, a chain of overlapping entities can drift
            // downward and still form one row.
            last = e;
        }
    }
    
    
    /**
     * Works like useFuzz, but the threshold comes from getFuzz and is measured from the first
     * entity of each row.
     */
    void useOrigin(List<Entity> list) {
        int fuzz = getFuzz(list);
        List<Entity> x = null;
        int value = -1;
        for (int i = 0; i < list.size(); i++) {
            Entity e = list.get(i);
            if (value == -1) {
                x = new ArrayList();
                x.add(e);
                rows.add(x);
                value = e.y;
            } else {
                int k = Math.abs(value - e.y);
                if (k > fuzz) {
                    x = new ArrayList();
                    x.add(e);
                    value = e.y;
                    rows.add(x);
                } else {
                    x.add(e);
                }
            }
        }
    }

    /**
     * Collects the y difference of every pair, n*(n-1)/2 values (six for four entities), and
     * prints them sorted; the returned threshold is 616 whatever the list holds.
     */
    int getFuzz(List<Entity> list) {
        List<Integer> ys = new ArrayList();
        int z = 0;
        for (int i = 0; i < list.size(); i++) {
            Entity a = list.get(i);
            for (int j = i + 1; j < list.size(); j++) {
                Entity b = list.get(j);
                int y = Math.abs(a.y - b.y);
                System.out.println(":" + y);
                ys.add(y);
                z += y;
            }
        }
        Collections.sort(ys);
        System.out.println(ys);
        return 616;
    }

    /**
     * Euclidean distance; the double casts make the subtraction run in floating point, so (0,0) to
     * (3,4) gives 5.0 with no int overflow on large coordinates.
     */
    double computeDistance(int x1, int y1, int x2, int y2) {
        return Math.sqrt(Math.pow((double) x2 - x1, 2) + Math.pow((double) y2 - y1, 2));
    }

    /*
     * Takes the output from the scanlines and determines which device
     * an image is associated with 
     */
    public List<Device> findImages() throws Exception {
        // Without a device list there is nothing to match, so the caller gets null.
        if( devices == null ) {
            return null;
        }
        // Each scanned code needs exactly one device, otherwise the indexing below could miss
        // devices or run past the list.
        if (devices.size() != scanner.getCodes().size())
            throw new Exception("Device/Image mismatch!\n" +
                    "Devices logged in: " + devices.size() +
                    "\n" +
                    "Images processed : " + scanner.getCodes().size()
                    );
        int place = 0; // reading order: row by row, left to right
        for (int i = 0; i < rows.size(); i++) {
            List<Entity> row = rows.get(i);
            for (int j = 0; j < row.size(); j++) {
                Entity el = row.get(j);
                // The entity's number is a position in the device list, not a loginSequence, so it
                // must lie between 0 and size-1. If the first entity of the first row carries
                // number 2, devices.get(2) gets physicalOrder 0.
                int x = el.getNumber();
                Device device = devices.get(x);
                device.barcode = el.code;
                device.physicalOrder = place++;
            }
        }
        // Sorts the shared list in place by physicalOrder through Device.compareTo and returns
        // that same list.
        Collections.sort(devices);
        return devices;

    }

    /**
     * Codes in scanner order, before any grouping into rows.
     */
    public List<Entity> getRawEntities() {
        return scanner.getCodes();
    }

    public List<Integer> getRowCounts() {
        return scanner.getRowCounts();
    }

    /**
     * Returns the live row list, the same object getRows returns, so a caller's changes affect
     * findImages.
     */
    public List<List<Entity>> getEntities() {
        return rows;
    }

    public List<List<Entity>> getRows() {
        return rows;
    }

    
    public int[] getGeometry() {
        int a[] = new int[2];
        
        // Falls back to overlap grouping when no rows exist; if the scan found no codes, rows
        // stays empty and rows.get(0) throws IndexOutOfBoundsException.
        if( rows.size() == 0 ) {
            organize();
        }
        
        a[0] = rows.size(); // Rows
        // Columns come from the first row only, so a shorter last row from useCols is not
        // reflected.
        a[1] = rows.get(0).size(); // Columns
        return a;
    }
}
