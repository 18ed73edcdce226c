package com.velsalia.sqramble.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Cuts a project's image into one tile per device.
 */
public class JigSaw {

    /**
     * Writes rows x cols equal tiles of the image into workFiles as D<i>.jpg, i = row * cols + column.
     */
    public JigSaw(int rows, int cols, String image, String workFiles) throws IOException {
        BufferedImage source = ImageIO.read(new File(image));
        // Integer division drops the remainder: a 401 pixel wide image in 2 columns gives tiles
        // 200 wide, and the last pixel column is left out.
        int width = source.getWidth() / cols, height = source.getHeight() / rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // No alpha, so the JPEG writer takes the tile even when the source has alpha.
                BufferedImage tile = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = tile.createGraphics();
                // Shifting the source up and left puts this tile's part at the tile's origin, and
                // the rest is clipped.
                g.drawImage(source, -col * width, -row * height, null);
                g.dispose();
                ImageIO.write(tile, "jpg", new File(workFiles, "D" + (row * cols + col) + ".jpg"));
            }
        }
    }

    /**
     * The image mirrored left to right.
     */
    public static BufferedImage flip(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        BufferedImage flipped = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = flipped.createGraphics();
        // A negative width with x at the right edge draws the image mirrored.
        g.drawImage(image, width, 0, -width, height, null);
        g.dispose();
        return flipped;
    }
}
