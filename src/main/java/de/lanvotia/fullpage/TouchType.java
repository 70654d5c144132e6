package de.lanvotia.fullpage;

import java.util.HashMap;

public enum TouchType
{
	Up(0),
	Down(1);
	
	public final int nativeValue;
	// holder class, so the map exists before the enum constants are constructed
	private static final class StaticFields { private static final HashMap<Integer, TouchType> reverseMap = new HashMap<Integer, TouchType>(); }
	private TouchType(int v) { nativeValue = v; StaticFields.reverseMap.put(v, this); }
	/**
	 * Any value other than 0 or 1 maps to Down, for example fromInt(2) returns Down.
	 */
	static TouchType fromInt(int i) { if(StaticFields.reverseMap.containsKey(i)) return StaticFields.reverseMap.get(i); else return Down; }
}
