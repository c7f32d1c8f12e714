/*
 * Expands a 16-bit Bluetooth short UUID into the full UUID format.
 */
package com.velvono.xert;

import java.util.UUID;

public class BluetoothHelper
{
	public static String shortUuidFormat = "0000%04X-0000-1000-8000-00805F9B34FB";
	static public UUID sixteenBitUuid (long uuid)
	{
		// Only the low 16 bits are used, so 0x1180D becomes 0000180D-0000-1000-8000-00805F9B34FB.
		return UUID.fromString (String.format (shortUuidFormat, uuid & 0xFFFFL));
	}
}
