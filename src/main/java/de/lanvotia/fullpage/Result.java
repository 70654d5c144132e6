/*
 * Status codes of the library, each tied to its native int value. Every constructor registers its
 * constant in a holder-class map. fromInt maps any unlisted code, for example 55, to Fail.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum Result {
	Success(0),
	Fail(1),
	Device_NotFound(51),
	Device_NotConnected(52),
	Device_AlreadyConnected(53),
	Device_UnexpectedAnswer(54),
	UnkownError(99),
	Intf_InvalidBufferSize(71),
	Intf_NotCalibrated(72),
	UnsupportedFunction(98);
	
	public final int nativeValue;
	// holder class, so the map exists before the enum constants are constructed
	private static final class StaticFields { private static final HashMap<Integer, Result> reverseMap = new HashMap<Integer, Result>(); }
	private Result(int v) { nativeValue = v; StaticFields.reverseMap.put(v, this); }
	/**
	 * Unknown codes become Fail, so an unlisted native code is never read as Success.
	 */
	static Result fromInt(int i) { if(StaticFields.reverseMap.containsKey(i)) return StaticFields.reverseMap.get(i); else return Fail; }
}
