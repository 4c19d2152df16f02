/*
 * Plain holder of thirteen package-visible string fields, each set to null by the constructor,
 * with no behaviour of its own.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class StringFields
{
	String text1;
	String text2;
	String text3;
	String text4;
	String text5;
	String text6;
	String text7;
	String text8;
	String text9;
	String text10;
	String text11;
	String text12;
	String text13;
	
	
	public StringFields(){
		text1 = null;
		text2 = null;
		text3 = null;
		text4 = null;
		text5 = null;
		text6 = null;
		text7 = null;
		text8 = null;
		text9 = null;
		text10 = null;
		text11 = null;
		text12 = null;
		text13 = null;
	}
	
}
