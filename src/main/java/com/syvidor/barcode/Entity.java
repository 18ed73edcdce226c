/*
 * Holds one scanned code with its position, and finds a code's index in a list.
 */
package com.syvidor.barcode;

import java.util.List;

public class Entity {
	
	public String code;
	public int x;
	public int y, lowery;
	
	public int getNumber()  {
		// Strips runs of ten, then nine, zeros before parsing; parseInt throws if the rest isn't
		// an int.
		String s = code.replace("0000000000", "");
		s = s.replace("000000000", "");
		return Integer.parseInt(s);
	}
	
	public static int contains(String what, List<Entity> scanned) {
		for (int i = 0; i < scanned.size(); i++){
			Entity e = scanned.get(i);
			if (e.code.equals(what)) return i;
		}
		return -1;
	}
	

}
