/*
 * Reads grail4.jpg from the working directory, writes JigSaw.flip's result to x.jpg, then builds a
 * four-device OrderAnalysis on that file; nothing is asserted.
 */
package test;

import com.velsalia.sqramble.image.JigSaw;
import com.velsalia.sqramble.image.OrderAnalysis;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TestImages {
	
	@Test
	public void testFlip() throws Exception {
		BufferedImage originalImage = ImageIO.read(new File(
				"grail4.jpg"));
		BufferedImage x = JigSaw.flip(originalImage);
		File outputfile = new File("x.jpg");
		ImageIO.write(x, "jpg", outputfile);
		// This reads x.jpg by file name, so it must come after the write above.
		OrderAnalysis o4 = new OrderAnalysis("x.jpg",4);
	}

}
