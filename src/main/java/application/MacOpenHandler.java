/*
 * Holds one file name in a static field readable anywhere in the program.
 */
package application;

public class MacOpenHandler 
{
	public static  String FileName; 
}
