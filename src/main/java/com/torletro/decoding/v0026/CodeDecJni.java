package com.torletro.decoding.v0026;

/** 
 * JNI bridge to the native CodeDecJni decoder.
 */
public class CodeDecJni {

	static {
		System.loadLibrary( "CodeDecJni" );
	}
	public native boolean CodeDecode( byte[] szFileName,int fileCount,int isEncode,byte[] aKey, int[] resultArray,byte[] uuid );
}
