/*
 * Declares the native xdisk calls that open, close, read and write the device handle FpDev uses.
 */
package com.draronex;

public class XDisk
{
	static {
		System.loadLibrary("xdisk" );
	}
	public static native int XDiskOpen();
	public static native int XDiskClose( int handle);
	public static native boolean XDiskRead(int handle ,byte[] pData ,int offset,int size,int timeout);
	public static native boolean XDiskWrite(int handle,byte[] pData,int offset,int size,int timeout);
}
