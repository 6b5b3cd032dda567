/*
 * Asks the user for a password in a small modal window and returns the typed text. GetPasswd picks
 * the caption and hint from the store flag, lays out a description row, a password row and
 * OK/Cancel buttons, then blocks in showAndWait. The button handlers record the outcome in done,
 * which is read once the window has closed. OK returns the field's text, while Cancel or closing
 * the window throws AbortException.
 */
package application;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import signature.Common;

public class DlgPasswd {

	/**
	 * Created once per instance, so a second GetPasswd on the same object starts with the
	 * previously entered text.
	 */
	private final PasswordField password = new PasswordField();

	private Stage dialog;
	private Rectangle2D screenSize;			//screen dimensions
	private Stage appStage;
	/**
	 * Null until a button is pressed; stays null if the window is closed from its title bar on
	 * first use.
	 */
	public Boolean done;
	
	@SuppressWarnings("restriction")
	public String GetPasswd(Stage stage, Boolean store, Common.OsType osType) throws Exception
	{
		String caption;
		String desc;
		
		caption = "Private key password";
		desc = "Enter your password to access certificate private key.";
		
		// true asks for the certificate store password; false keeps the private key wording.
		if(store) {
			caption = "Certificate store password";
			desc = "Enter your password to access certificate store.";
		}
				
		dialog = new Stage();
		dialog.initStyle(StageStyle.UTILITY);
    	dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(stage);
        
        //screen dimensions
		screenSize = Screen.getPrimary().getVisualBounds();
        appStage = stage;
		        
        //main panel anchor pane
        AnchorPane ancPane = new AnchorPane();
    	//scene adds root node AnchorPane
    	Scene scene = new Scene(ancPane, 300, 140);
    	dialog.setScene(scene);
    	
    	dialog.setTitle(caption);
    	if(osType != Common.OsType.Mac)
    		dialog.getIcons().add(new Image("/resources/mojdenar.png"));
		// Centres the 300x140 scene, e.g. a 1080-pixel-high area gives Y = (1080 - 140) / 2 = 470.
		dialog.setX((screenSize.getWidth() - scene.getWidth()) / 2);
		dialog.setY((screenSize.getHeight() - scene.getHeight()) / 2);
		
		//Info description
		GridPane gridTitle = new GridPane();
		gridTitle.setHgap(10);
		gridTitle.setVgap(10);
		gridTitle.setPadding(new Insets(0, 10, 0, 10));
		gridTitle.add(new Label(desc), 0, 1);
		
		//grid with selection data
		GridPane gridEdits = new GridPane();
		gridEdits.setHgap(10);
		gridEdits.setVgap(10);
		gridEdits.setPadding(new Insets(0, 10, 0, 10));
		
		//form controls
		password.setPromptText("Password");
				
		//add controls to grid
		gridEdits.add(new Label("Password:"), 0, 1);
		gridEdits.add(password, 1, 1);
				
		//create buttons        
		Button btnCancel = new Button("Cancel");
		btnCancel.setMaxWidth(80);  
		btnCancel.setMinWidth(80);  
		btnCancel.setPrefWidth(80);  
		
		Button btnOK = new Button("OK");
		btnOK.setMaxWidth(80);  
		btnOK.setMinWidth(80);  
		btnOK.setPrefWidth(80);  
		btnOK.setDefaultButton(true);
						
		//OK
		btnOK.setOnAction(new EventHandler<ActionEvent>() 
	    {
	      @Override 
	      public void handle(ActionEvent e) 
	      {
	    	// OK accepts any text, including an empty one.
	    	done = true;
	    	dialog.close();
	      }
	    });
	    
		//Cancel
		btnCancel.setOnAction(new EventHandler<ActionEvent>() 
	    {
	      @Override 
	      public void handle(ActionEvent e) 
	      {
	    	  done = false;
	    	  dialog.close();
	      }
	    });
		
		
	  //OK, Cancel button panel
 		HBox hbBtns = new HBox();
 		hbBtns.setPadding(new Insets(8, 8, 8, 8));
 		hbBtns.setSpacing(10);
 		hbBtns.getChildren().addAll(btnOK, btnCancel);
		
		//add all controls
		ancPane.getChildren().addAll(gridTitle, gridEdits, hbBtns);
		
		//info anchor
		AnchorPane.setRightAnchor(gridTitle, 8.0);
		AnchorPane.setTopAnchor(gridTitle, 8.0);
		AnchorPane.setLeftAnchor(gridTitle, 8.0);
		AnchorPane.setBottomAnchor(gridTitle, 45.0);

		//edits anchor
		AnchorPane.setRightAnchor(gridEdits, 8.0);
		// A top anchor of 38 puts the password row 30 pixels below the description, which starts
		// at 8.
		AnchorPane.setTopAnchor(gridEdits, 38.0);
		AnchorPane.setLeftAnchor(gridEdits, 8.0);
		AnchorPane.setBottomAnchor(gridEdits, 45.0);
		
		//OK, Cancel button panel anchors
		AnchorPane.setBottomAnchor(hbBtns, 2.0);
		AnchorPane.setRightAnchor(hbBtns, 0.0);
	
		//show
		dialog.showAndWait();

		//dialog closed without a button counts as cancel
		if(done != null && done)
			return password.getText();
		
		// DlgCert catches this to report a cancelled operation.
		throw new AbortException();
	}
}
