/*
 * Maps each property the library can report to the int id sent to the PageScanApi, and maps ids
 * back to constants. Each constant's constructor registers itself in a lookup map. fromInt uses
 * that map to turn a native id into a constant and falls back to None for ids that aren't listed.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

/**
 * Keys of the properties provided by the PageScanApi.
 */
public enum PropertyKey {
	None(0x0),
	DllCompileDate(0x1),
	DllCompileTime(0x2),
	DllVersionString(0x3),
	ApiVersionString(0x4),
	DeviceVid(0x14),
	DevicePid(0x15),
	DeviceFirmwareDate(0x16),
	DeviceFirmwareTime(0x17),
	DeviceFirmwareVersionString(0x18),
	DeviceFirmwareVersionMajor(0x19),
	DeviceFirmwareVersionMinor(0x1A),
	DeviceBarcodeFirmwareRevisionInfo(0x1E),
	DeviceProductionId(0x33),
	DeviceSerialNumber(0x34),
	DevicePcbRevision(0x35),
	DeviceIlluminationRevision(0x36),
	DeviceIlluminationRevisionVerbose(0x37),
	DeviceIlluminationGeneration(0x38),
	DeviceIlluminationGenerationVerbose(0x39),
	DeviceIlluminationVariant(0x3A),
	DeviceIlluminationVariantVerbose(0x3B),
	DeviceSupportUvLight(0x64),
	DeviceSupportColor(0x65),
	DeviceSupportBarcode(0x66),
	DeviceSupportMsr(0x67),
	DeviceSupportTextDisplay(0x68),
	DeviceSupportExternalStatusLed(0x69),
	DeviceSupportExternalBuzzer(0x6A),
	DeviceSupportGraphicalDisplay(0x6B),
	DeviceSupportGlareReduction(0x6C),
	DeviceSupportBatteryChargeLevel(0x6D),
	DeviceSupportRealTimeClock(0x6E);

	/**
	 * Encapsulates the value to send to the PageScanApi
	 */
	public final int nativeValue;
	// holder class, so the map exists before the enum constants are constructed
	private static final class StaticFields { private static final HashMap<Integer, PropertyKey> reverseMap = new HashMap<Integer, PropertyKey>(); }
	/**
	 * Enum constants are built before the enum's own static fields are initialized. The map
	 * therefore lives in a nested holder class, which is initialized at the first put.
	 */
	private PropertyKey(int v) { nativeValue = v; StaticFields.reverseMap.put(v, this); }
	/**
	 * An unknown id such as 0x20 returns None, never null. Id 0 also maps to None, so the two
	 * cases can't be told apart.
	 */
	static PropertyKey fromInt(int i) { if(StaticFields.reverseMap.containsKey(i)) return StaticFields.reverseMap.get(i); else return None; }
}
