/*
 * Checked exception without a message, thrown when the user cancels a password prompt.
 */
package application;

public class AbortException extends Exception 
{
	public AbortException()	{}
}
