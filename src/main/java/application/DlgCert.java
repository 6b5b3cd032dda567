/*
 * Shows a modal certificate picker and returns the private key entry the user chooses. GetCert
 * builds the window, and FillData opens the keystore through KeyStoreReader and lists its
 * certificates in the table; outside macOS it asks for the store password once per instance. On
 * OK, the selected row's alias goes to CertFactory.GetPrivateKey with storePasswd and, on macOS, a
 * generated key password, and the key lands in selectedKey. GetCert blocks until the window closes
 * and returns the done flag set by the button handlers. osType decides icons, password prompts and
 * which aliases are listed.
 */
package application;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import signature.CertData;
import signature.CertFactory;
import signature.Common;
import signature.KeyStoreReader;

public class DlgCert 
{
	@SuppressWarnings("restriction")
	public Boolean storePasswdAssigned = false; 
	public String storePasswd;
	public Common.OsType osType;
	
	private TableView<CertData> table = new TableView<CertData>();
	private ObservableList<CertData> data;

	private Stage appStage;
	private Stage dialog;
	/**
	 * Set by the button handlers and returned by GetCert.
	 */
	private Boolean done = false;
	private Rectangle2D screenSize;			//screen dimensions
			
	public KeyStore.PrivateKeyEntry selectedKey;		//return selected keypair to external calling module
	private KeyStore store;					//opened keystore
	
	@SuppressWarnings("restriction")
	public Boolean GetCert(Stage stage) throws Exception
	{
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
    	Scene scene = new Scene(ancPane, 600, 500);
    	dialog.setScene(scene);
    	
    	dialog.setTitle("Select certificate");
    	if(osType != Common.OsType.Mac)
    		dialog.getIcons().add(new Image("/resources/mojdenar.png"));
		// Centres the 600x500 scene on the primary screen, e.g. a 1920-pixel-wide visual area
		// gives X = (1920 - 600) / 2 = 660.
		dialog.setX((screenSize.getWidth() - scene.getWidth()) / 2);
		dialog.setY((screenSize.getHeight() - scene.getHeight()) / 2);
		
		//grid with cert data
		table.setEditable(true);
		
		//Columns
		TableColumn colSubject = new TableColumn("Subject");
		// Column widths are fractions of the table width: 1/3 + 1/6 + 1/3 + 1/7 = 41/42, leaving a
		// small margin.
		colSubject.prefWidthProperty().bind(table.widthProperty().divide(3));
		colSubject.setSortable(false);
		// PropertyValueFactory resolves these names reflectively against CertData members, so they
		// must stay in step with that class.
		colSubject.setCellValueFactory(new PropertyValueFactory<CertData,String>("Subject"));
		
		TableColumn colSerial = new TableColumn("Serial");
		colSerial.prefWidthProperty().bind(table.widthProperty().divide(6));
		colSerial.setSortable(false);
		colSerial.setCellValueFactory(new PropertyValueFactory<CertData,String>("SerialNo"));
		
		TableColumn colIssuer = new TableColumn("Issuer");
		colIssuer.prefWidthProperty().bind(table.widthProperty().divide(3));
		colIssuer.setSortable(false);
		colIssuer.setCellValueFactory(new PropertyValueFactory<CertData,String>("Issuer"));
        
        TableColumn colValidTo = new TableColumn("Valid To");
        colValidTo.prefWidthProperty().bind(table.widthProperty().divide(7));
        colValidTo.setSortable(false);
        colValidTo.setCellValueFactory(new PropertyValueFactory<CertData,String>("ValidTo"));
		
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
	    	// done is set before the lookup and reset to false if fetching the key fails; without
	    	// a selected row the dialog stays open.
	    	done = true;
	    	CertData selCer = table.getSelectionModel().getSelectedItem();
	    	if(selCer != null) {
	    		//result
	    		try 
				{
	    			//get selected certificate keystore
	    			CertFactory cFac = new CertFactory();

	    			//passwd to access certificate private key (mac os alias only)
	    			String certPassword = null;
	    			if(osType == Common.OsType.Mac) {
	    				// On macOS the key password is a freshly generated five-digit string, not
	    				// user input.
	    				certPassword = getPasswd(false);	//false - private key password
	    			}
	    			
					selectedKey = cFac.GetPrivateKey(store, selCer.Alias.get(), storePasswd, certPassword);
				}
				catch(AbortException ex) {
					done = false;
					DlgMessage.ShowMessageDialog(appStage, "Operacion canceled!", true);
				}
				catch (Exception ex)
				{
					done = false;
					DlgMessage.ShowExceptionDialog(appStage, ex);
				}

	    		// Closes whether or not the key was obtained; any error has already been shown by
	    		// then.
	    		dialog.close();
	    	}
	    	else {
	    		DlgMessage.ShowMessageDialog(appStage, "Please, select certificate!", false);
	    	}
	      }
	    });
	    
		//Cancel
		btnCancel.setOnAction(new EventHandler<ActionEvent>() 
	    {
	      @Override 
	      public void handle(ActionEvent e) 
	      {
	    	  done = false;
	    	  DlgMessage.ShowMessageDialog(appStage, "Operacion canceled!", true);
	    	  dialog.close();
	      }
	    });
		
	  //OK, Cancel button panel
 		HBox hbBtns = new HBox();
 		hbBtns.setPadding(new Insets(8, 8, 8, 8));
 		hbBtns.setSpacing(10);
 		hbBtns.getChildren().addAll(btnOK, btnCancel);
		
		//add all controls
		ancPane.getChildren().addAll(table, hbBtns);
		
		//table anchor
		AnchorPane.setRightAnchor(table, 8.0);
		AnchorPane.setTopAnchor(table, 8.0);
		AnchorPane.setLeftAnchor(table, 8.0);
		AnchorPane.setBottomAnchor(table, 45.0);
		
		//OK, Cancel button panel anchors
		AnchorPane.setBottomAnchor(hbBtns, 2.0);
		AnchorPane.setRightAnchor(hbBtns, 0.0);
		
		//add available certificates
		FillData();
		
		table.getColumns().addAll(colSubject, colSerial, colIssuer, colValidTo);
		table.setItems(data);
        
        //show
        dialog.showAndWait();
        
        return done;
	}
	
	public static String GenMacOsRandomPass() {
		//produce 5 digit random pass
		int min=10000;
		int max=99999;
		// nextInt(89999) yields 0..89998, so the result lies in 10000..99998 and always has five
		// digits.
		int random = new SecureRandom().nextInt(max-min) + min;
		return Integer.toString(random);
	}
	
	/**
	 * store only picks the prompt wording; on macOS no dialog appears and a random five-digit
	 * string is returned, while elsewhere a cancelled prompt surfaces as AbortException.
	 */
	private String getPasswd(boolean store) throws Exception 
	{
		
		if(osType == Common.OsType.Mac) {
			//produce 5 digit random pass, use it to open key storage and access certificate alias
			return GenMacOsRandomPass();
		}
		
		DlgPasswd dlg = new DlgPasswd();
		return dlg.GetPasswd(appStage, store, osType);
	}
	
	@SuppressWarnings("restriction")
	private void FillData() throws Exception
	{
		//read available certificates
		data = FXCollections.observableArrayList();
		
		//read releavant info
		KeyStoreReader ksReader = new KeyStoreReader();
		ksReader.osType = osType;
		
		//access the store
		if(!storePasswdAssigned && osType != Common.OsType.Mac) {	//MacOs ask password only for selected key
        	storePasswd = getPasswd(true);		//true - to open storage
        }
        storePasswdAssigned = true;
		ksReader.StorePasswd = storePasswd;
		// Runs the reader as a privileged action; a null store means opening failed.
		store = AccessController.doPrivileged(ksReader);
		if(store == null)
			throw new signature.StoreNotFoundException("Error openning certificate store. Invalid password or store not exists. See Java console for details.");
		
		Enumeration<String> aliases = store.aliases();
		
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			//get our cert
			X509Certificate tmpCert = null;
			// On macOS only aliases holding a private key are listed; elsewhere every alias with a
			// certificate is.
			if(osType == Common.OsType.Mac) {
				if(store.isKeyEntry(alias)) { 
					//get cert for this alias
					tmpCert = (X509Certificate)store.getCertificate(alias);
				}
			}
			else
				tmpCert = (X509Certificate)store.getCertificate(alias);
			
			if(tmpCert != null) {
			    //populate
				String subject = tmpCert.getSubjectX500Principal().getName();
		        // Keeps only the CN value: "CN=Test User,O=Org,C=SI" becomes "Test
		        // User,O=Org,C=SI" and then "Test User"; a DN without CN is shown whole.
		        int _idx = subject.indexOf("CN=");
		        if(_idx >= 0) {
		        	_idx += 3;
		        	subject = subject.substring(_idx);
		        	//check for "," ending
		        	int _idxEnd = subject.indexOf(",");
		        	if(_idxEnd > 0)
		        		subject = subject.substring(0, _idxEnd);
		        }

		        //get purpose string
		        String purpose;
		        
		        boolean[] keyUsage = tmpCert.getKeyUsage();
		        // Bit 0 of the key usage extension is digitalSignature; a certificate without the
		        // extension counts as Other.
		        if(keyUsage != null && keyUsage[0])        
		        	purpose = "Digital Signature";        //bit 0
		        else
		        	purpose = "Other";
		        
		        // The serial is shown in hex, e.g. 255 becomes "ff"; the alias is kept so OK can
		        // fetch the matching key.
		        data.add(new CertData(subject, tmpCert.getSerialNumber().toString(16), tmpCert.getIssuerDN().getName(), tmpCert.getNotAfter(), alias, purpose));
			}
		}
	}
}
