/*
 * Checked exception whose message carries the server's error text or HTTP status.
 */
package application;

public class HttpRequestException extends Exception 
{
	public HttpRequestException(String message)
    {
        super(message);
    }
}
