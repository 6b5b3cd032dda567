/*
 * Checks during a TLS handshake that the server's own certificate names the requested host,
 * comparing its subject CN to the hostname exactly. When they differ, or the certificate cannot be
 * read, it shows a yes/no warning dialog, and the user's answer becomes the result. A confirmed
 * mismatch therefore still lets the connection proceed.
 */
package application;

import java.security.cert.X509Certificate;

import javafx.stage.Stage;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CustomHostnameVerifier implements HostnameVerifier {

	public Stage appStage;
	
	private boolean DialogShown = false;
	private boolean DialogConfirmed = false;
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		
		Boolean hostValid = false;
		X509Certificate certPeer = null;
		try{
			// Index 0 is the peer's own certificate; any failure here leaves certPeer null, which
			// leads straight to the prompt.
			certPeer = (X509Certificate)session.getPeerCertificates()[0];
		}
		catch(Exception e){
			hostValid = false;
		}
		
		if(certPeer != null) {
			//check the CN
			String subject = certPeer.getSubjectDN().getName();
			String CN = getValByAttributeTypeFromDN(subject, "CN=");
			// Exact, case-sensitive match: a CN of "host.example" against a hostname of
			// "HOST.example" fails and prompts.
			hostValid = CN.equals(hostname);
		}
		if(!hostValid) {
			//let user confirm action
			String message = "Vsebino za podpis boste prevzeli/poslali na stran, za katero se uporablja napacen certifikat.";
			String messageDesc = "To lahko predstavlja varnostni problem. Vseeno nadaljujem?";
			if(DlgMessage.ShowQuestionDialog(appStage, message, messageDesc))
				hostValid = true;
			else
				hostValid = false;
		}
		
		return hostValid;
	}
	
	/**
	 * Returns the trimmed text after '=' in the first comma-separated part containing
	 * attributeType, e.g. "CN=host.example, O=Org" gives "host.example"; returns an empty string
	 * when no part matches.
	 */
	private String getValByAttributeTypeFromDN(String dn, String attributeType) {
		
		//attributeType   CN=,O=,C=
		String[] dnSplits = dn.split(",");
		for (String dnSplit : dnSplits)
		{
		    if (dnSplit.contains(attributeType)) {
		    	String[] cnSplits = dnSplit.trim().split("=");
		    	if (cnSplits[1] != null)
		    		return cnSplits[1].trim();
		    }
		}
		return "";
	}

}
