/*
 * Tests build four Devices with login sequences 0 to 3 and run OrderAnalysis on grail4.jpg with a
 * device count and, in most tests, a column count. Each test checks getGeometry, then the devices
 * findImages returns. The asserts show g[0] is the row count and g[1] the column count: with 3
 * columns, the 4 devices need 2 rows. Which login lands at each physicalOrder depends on the test
 * image and the grid. One shared Gson prints results.
 */
package test;

import com.velsalia.sqramble.image.OrderAnalysis;
import com.velsalia.sqramble.server.Device;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class TestOrderAnalysis {
	
	/**
	 * Pretty-printed JSON without HTML escaping; it only dumps the found list to stdout, and no
	 * test asserts on that output.
	 */
	static Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

	/**
	 * No column count is passed here, so the 2 by 2 grid comes from OrderAnalysis itself given
	 * only 4 devices.
	 */
	@Test
	public void testUsingFuzz() throws Exception {
		List<Device> devices = new ArrayList<Device>();
		Device d = new Device();
		d.loginSequence=0;
		// Only the first two devices get physicalOrder -1; the other two keep whatever Device
		// starts with. The "order" attribute always equals the login sequence.
		d.physicalOrder=-1;
		d.attributes.put("order", 0);
		devices.add(d);
		d = new Device();
		d.loginSequence=1;
		d.physicalOrder=-1;
		d.attributes.put("order", 1);
		devices.add(d);
		d = new Device();
		d.loginSequence=2;
		d.attributes.put("order", 2);
		devices.add(d);
		d = new Device();
		d.loginSequence=3;
		d.attributes.put("order", 3);
		devices.add(d);
		OrderAnalysis o4 = new OrderAnalysis(devices,"grail4.jpg",4);
		int[]g=o4.getGeometry();
		assertEquals(2, g[0]);
		assertEquals(2, g[1]);
		// The list is checked slot by slot with physicalOrder 0 to 3; slots 2 and 3 hold logins 3
		// and 2, so the match is not just login order.
		List<Device> list=o4.findImages();
		Device x=list.get(0);
		assertEquals(x.physicalOrder,0);
		assertEquals(x.loginSequence,0);
		x=list.get(1);
		assertEquals(x.physicalOrder,1);
		assertEquals(x.loginSequence,1);
		x=list.get(2);
		assertEquals(x.physicalOrder,2);
		assertEquals(x.loginSequence,3);
		x=list.get(3);
		assertEquals(x.physicalOrder,3);
		assertEquals(x.loginSequence,2);
		// Printing only; a failed assert above stops the test before this line.
		System.out.println("########################\n"+gson.toJson(list));
	}
	@Test
	public void testUsingCols() throws Exception {
		List<Device> devices = new ArrayList<Device>();
		Device d = new Device();
		d.loginSequence=0;
		d.physicalOrder=-1;
		d.attributes.put("order", 0);
		devices.add(d);
		d = new Device();
		d.loginSequence=1;
		d.physicalOrder=-1;
		d.attributes.put("order", 1);
		devices.add(d);
		d = new Device();
		d.loginSequence=2;
		d.attributes.put("order", 2);
		devices.add(d);
		d = new Device();
		d.loginSequence=3;
		d.attributes.put("order", 3);
		devices.add(d);
		// Passing 2 columns explicitly is expected to match testUsingFuzz exactly, in both
		// geometry and order.
		OrderAnalysis o4 = new OrderAnalysis(devices,"grail4.jpg",4,2);
		int[]g=o4.getGeometry();
		assertEquals(2, g[0]);
		assertEquals(2, g[1]);
		List<Device> list=o4.findImages();
		Device x=list.get(0);
		assertEquals(x.physicalOrder,0);
		assertEquals(x.loginSequence,0);
		x=list.get(1);
		assertEquals(x.physicalOrder,1);
		assertEquals(x.loginSequence,1);
		x=list.get(2);
		assertEquals(x.physicalOrder,2);
		assertEquals(x.loginSequence,3);
		x=list.get(3);
		assertEquals(x.physicalOrder,3);
		assertEquals(x.loginSequence,2);
		System.out.println("########################\n"+gson.toJson(list));
	}
	@Test
	public void testUsingColsShortLastRow() throws Exception {
		List<Device> devices = new ArrayList<Device>();
		// These devices get neither physicalOrder nor an "order" attribute, so placement must not
		// rely on either being set.
		for (int i = 0; i < 4; i++) {
			Device d = new Device();
			d.loginSequence = i;
			devices.add(d);
		}
		// Three columns leave the fourth device alone in a second row, still placed.
		OrderAnalysis o4 = new OrderAnalysis(devices, "grail4.jpg", 4, 3);
		assertEquals(2, o4.getGeometry()[0]);
		// Only the first slot is asserted; the order of the remaining three is not checked.
		assertEquals(0, o4.findImages().get(0).physicalOrder);
	}
	@Test
	public void testUsingFourRows() throws Exception {
		List<Device> devices = new ArrayList<Device>();
		Device d = new Device();
		d.loginSequence=0;
		d.physicalOrder=-1;
		d.attributes.put("order", 0);
		devices.add(d);
		d = new Device();
		d.loginSequence=1;
		d.physicalOrder=-1;
		d.attributes.put("order", 1);
		devices.add(d);
		d = new Device();
		d.loginSequence=2;
		d.attributes.put("order", 2);
		devices.add(d);
		d = new Device();
		d.loginSequence=3;
		d.attributes.put("order", 3);
		devices.add(d);
		// One column gives 4 rows of 1. Here login 1 takes slot 0 and login 0 takes slot 1, unlike
		// in the two-column layout.
		OrderAnalysis o4 = new OrderAnalysis(devices,"grail4.jpg",4,1);
		int[]g=o4.getGeometry();
		assertEquals(4, g[0]);
		assertEquals(1, g[1]);
		List<Device> list=o4.findImages();
		Device x=list.get(0);
		assertEquals(x.physicalOrder, 0);
		assertEquals(x.loginSequence, 1);
		x=list.get(1);
		assertEquals(x.physicalOrder,1);
		assertEquals(x.loginSequence,0);
		x=list.get(2);
		assertEquals(x.physicalOrder,2);
		assertEquals(x.loginSequence,2);
		x=list.get(3);
		assertEquals(x.physicalOrder,3);
		assertEquals(x.loginSequence,3);
	}
	@Test
	public void testUsingColsOneRow() throws Exception {
		List<Device> devices = new ArrayList<Device>();
		Device d = new Device();
		d.loginSequence=0;
		d.physicalOrder=-1;
		d.attributes.put("order", 0);
		devices.add(d);
		d = new Device();
		d.loginSequence=1;
		d.physicalOrder=-1;
		d.attributes.put("order", 1);
		devices.add(d);
		d = new Device();
		d.loginSequence=2;
		d.attributes.put("order", 2);
		devices.add(d);
		d = new Device();
		d.loginSequence=3;
		d.attributes.put("order", 3);
		devices.add(d);
		// Four columns give a single row of 4, and the expected order becomes logins 0, 3, 1, 2.
		OrderAnalysis o4 = new OrderAnalysis(devices,"grail4.jpg",4,4);
		int[]g=o4.getGeometry();
		assertEquals(1, g[0]);
		assertEquals(4, g[1]);
		List<Device> list=o4.findImages();
		Device x=list.get(0);
		assertEquals(x.physicalOrder,0);
		assertEquals(x.loginSequence,0);
		x=list.get(1);
		assertEquals(x.physicalOrder,1);
		assertEquals(x.loginSequence,3);
		x=list.get(2);
		assertEquals(x.physicalOrder,2);
		assertEquals(x.loginSequence,1);
		x=list.get(3);
		assertEquals(x.physicalOrder,3);
		assertEquals(x.loginSequence,2);
	}
}
