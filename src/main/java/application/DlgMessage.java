/*
 * Static helpers that show application-modal alerts owned by the given stage and block until
 * dismissed. They cover info or error messages, a yes/no question, and an exception report with
 * its stack trace. Titles other than the question's carry AppVer, which shows as "null" if never
 * assigned.
 */
package application;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DlgMessage
{

	public static String AppVer;

	public static void ShowMessageDialog(Stage stage, String message, Boolean error) 
	{
		String title = "Info";
		
		if(error) {
			title = "Error";
		}
		
		// E.g. with error true the title reads "Error ver. " followed by AppVer.
		title += " ver. " + AppVer;
		
		Alert alert;
		if(error)
			alert = new Alert(Alert.AlertType.ERROR, null, ButtonType.OK);
		else
			alert = new Alert(Alert.AlertType.INFORMATION, null, ButtonType.OK);
		
		alert.setTitle(title);
		alert.setHeaderText(message);
		
		alert.initOwner(stage);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.showAndWait();
	}
	
	public static Boolean ShowQuestionDialog(Stage stage, String message, String messageDesc) 
	{
		String title = "Question";
		
		Alert alert = new Alert(Alert.AlertType.WARNING, null, ButtonType.YES, ButtonType.NO);
		alert.setTitle(title);
		alert.setHeaderText(message);
		alert.setContentText(messageDesc);
		
		alert.initOwner(stage);
        alert.initModality(Modality.APPLICATION_MODAL);
        Optional<ButtonType> button = alert.showAndWait();

        // Closing the alert without a button gives an empty Optional, so only an explicit Yes
        // returns true.
        Boolean ok = false;
        if ( button.isPresent() && button.get() == ButtonType.YES )
        {
        	ok = true;
	    }		
        return ok;
	}	
	
	public static void ShowExceptionDialog(Stage stage, Exception ex)
	{
		Alert alert;
		alert = new Alert(Alert.AlertType.ERROR, null, ButtonType.OK);
		alert.setTitle("Exception ver. " + AppVer + ": " + ex.getClass().toString());
		alert.setHeaderText(ex.getMessage());
		
		// Captures the full stack trace in memory so it can be shown as the alert's body text.
		OutputStream exStr = new ByteArrayOutputStream();
		PrintStream strPrt = new PrintStream(exStr);
		ex.printStackTrace(strPrt);
		
		alert.setContentText(exStr.toString());
	    
	    alert.initOwner(stage);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.showAndWait();
	}
	
}
