/**
 * Gives the root Document element and other bound classes in this package the envelope namespace.
 */
@XmlSchema(namespace = "http://www.mojdenar.si/xsd/signature/2013/10/Envelope.xsd")
package envelope;

import javax.xml.bind.annotation.XmlSchema;
