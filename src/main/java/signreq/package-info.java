/**
 * Puts the root Document element into the signing request's XML namespace.
 */
@XmlSchema(namespace = "http://www.mojdenar.si/xsd/signature/2013/10/SignReq.xsd")
package signreq;

import javax.xml.bind.annotation.XmlSchema;
