<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in sample: the XSLT that shows invoice.xml as HTML -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/Invoice">
    <html><body>
      <h1>Invoice <xsl:value-of select="Number"/></h1>
      <p>Customer: <xsl:value-of select="Customer"/>, amount due: <xsl:value-of select="Amount"/> EUR</p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
