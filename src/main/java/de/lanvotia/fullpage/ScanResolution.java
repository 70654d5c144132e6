package de.lanvotia.fullpage;

import java.util.HashMap;

/**
 * Specifies the DPI/Resolution
 */
public enum ScanResolution {
	Undefined(0),
	Low(1),
	Default(2),
	@Deprecated Med3(3),
	@Deprecated Med4(4),
	High(5);
	
	public final int nativeValue;
	// holder class, so the map exists before the enum constants are constructed
	private static final class StaticFields { private static final HashMap<Integer, ScanResolution> reverseMap = new HashMap<Integer, ScanResolution>(); }
	private ScanResolution(int v) { nativeValue = v; StaticFields.reverseMap.put(v, this); }
	/**
	 * Unknown values map to Default (2), not Undefined. The deprecated Med3 and Med4 still map
	 * back from 3 and 4.
	 */
	static ScanResolution fromInt(int i) { if(StaticFields.reverseMap.containsKey(i)) return StaticFields.reverseMap.get(i); else return Default; }
}
