/*
 * Two public string fields that pair a reference description with a node name.
 */
package signature;

public class SigReference {
    public String ReferenceDesc;
    public String NodeName;
}
