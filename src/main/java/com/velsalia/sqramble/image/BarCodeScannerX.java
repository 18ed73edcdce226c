package com.velsalia.sqramble.image;

import com.syvidor.barcode.Bar;
import com.syvidor.barcode.Entity;
import com.syvidor.barcode.UPCADecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Reads the UPC-A barcodes of an image, scanning every res-th pixel row from the top.
 */
public class BarCodeScannerX {

    List<Entity> codes = new ArrayList<Entity>();
    List<Integer> rowCounts = new ArrayList<Integer>();

    public BarCodeScannerX(String fileName, int res) throws IOException {
        BufferedImage image = ImageIO.read(new File(fileName));
        UPCADecoder decoder = new UPCADecoder();
        // res must be at least 1; with 0 the row never advances.
        for (int y = 0; y < image.getHeight(); y += res) {
            String[] found = decoder.decode(darkRuns(image, y), false, null);
            // Rows that read nothing still add a 0, so there is one count per scanned row.
            rowCounts.add(found.length);
            for (String code : found) {
                int i = Entity.contains(code, codes);
                // A code seen before keeps the x and y of its first row; lowery moves down to the
                // latest row that read it.
                if (i >= 0) {
                    codes.get(i).lowery = y;
                    continue;
                }
                Entity e = new Entity();
                e.code = code;
                e.x = decoder.getOrigin(code);
                e.y = y;
                e.lowery = y;
                codes.add(e);
            }
        }
    }

    /**
     * The runs of a pixel row that are darker than halfway between its darkest and lightest pixel.
     */
    static Bar[] darkRuns(BufferedImage image, int y) {
        int width = image.getWidth();
        int[] luma = new int[width];
        int min = 255, max = 0;
        for (int x = 0; x < width; x++) {
            int rgb = image.getRGB(x, y);
            // Integer luma with weights 0.299, 0.587 and 0.114 in thousandths, and alpha ignored.
            // Pure red gives 76.
            luma[x] = (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
            min = Math.min(min, luma[x]);
            max = Math.max(max, luma[x]);
        }
        // On a row of one shade min equals max, no pixel is below the threshold, and no bars come
        // back.
        int threshold = (min + max) / 2;
        List<Bar> bars = new ArrayList<Bar>();
        for (int x = 0; x < width; x++) {
            if (luma[x] >= threshold) continue;
            // The run stops at the first pixel at or above the threshold, and the for loop's x++
            // then passes over it.
            int start = x;
            while (x < width && luma[x] < threshold) x++;
            bars.add(new Bar(start, x - start));
        }
        return bars.toArray(new Bar[0]);
    }

    /**
     * One entity per distinct code, in the order first read.
     */
    public List<Entity> getCodes() {
        return codes;
    }

    /**
     * How many codes each scanned row read.
     */
    public List<Integer> getRowCounts() {
        return rowCounts;
    }
}
