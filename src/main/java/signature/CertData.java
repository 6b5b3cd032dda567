/*
 * Holds one certificate's display fields as JavaFX string properties, with the expiry date stored
 * as preformatted day.month.year text rather than as a Date. The getters and setters read and
 * write the values inside those properties.
 */
package signature;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.property.SimpleStringProperty;

public class CertData {

    public CertData(String subject, String serialNo, String issuer, Date validTo, String alias, String purpose) {
        this.Subject = new SimpleStringProperty(subject);
        this.SerialNo = new SimpleStringProperty(serialNo);
        this.Issuer = new SimpleStringProperty(issuer);
        // The pattern gives a two-digit day, a two-digit month and a four-digit year separated by
        // dots, and a null validTo makes format throw.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        this.ValidTo = new SimpleStringProperty(df.format(validTo));
        this.Alias = new SimpleStringProperty(alias);
        this.Purpose = new SimpleStringProperty(purpose);
    }

    /**
     * These public fields expose the property objects themselves so they can be bound or observed;
     * Alias and Purpose have no getters or setters.
     */
    public SimpleStringProperty Subject;
    public SimpleStringProperty SerialNo;
    public SimpleStringProperty Issuer;
    public SimpleStringProperty ValidTo;
    public SimpleStringProperty Alias;
    public SimpleStringProperty Purpose;

    public String getSubject() {
        return this.Subject.get();
    }

    public void setSubject(String subject) {
        this.Subject.set(subject);
    }

    public String getSerialNo() {
        return this.SerialNo.get();
    }

    public void setSerialNo(String serialNo) {
        this.SerialNo.set(serialNo);
    }

    public String getIssuer() {
        return this.Issuer.get();
    }

    public void setIssuer(String issuer) {
        this.Issuer.set(issuer);
    }

    public String getValidTo() {
        return this.ValidTo.get();
    }

    /**
     * Takes a Date rather than text and reformats it with the same pattern the constructor uses.
     */
    public void setValidTo(Date validTo) {
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        this.ValidTo.set(df.format(validTo));
    }
    
}
