<%@ page contentType="text/xml; charset=UTF-8" import="java.util.ResourceBundle,com.mitevik.lui.LUIMain,com.mitevik.lib.util.Util" %><%
	// the stylesheet that EmailAddressReport.toPlainTextReport runs over the report's XML: the explanation
	// comments as headings, each element as a line (its name attribute or name, its other attributes, its text),
	// indented by its depth
	ResourceBundle res = LUIMain.getBundle(session);
%><?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/EmailAddressData"><%= Util.encodeHTMLString(res.getString("reports.emailAddressDataReport.address")) %><xsl:text> </xsl:text><xsl:value-of select="@Address" disable-output-escaping="yes"/><xsl:text>
</xsl:text><%= Util.encodeHTMLString(res.getString("reports.emailAddressDataReport.executedAt")) %><xsl:text> </xsl:text><xsl:value-of select="@ExecutedAt"/><xsl:text> (</xsl:text><xsl:value-of select="@Host"/><xsl:text>)
</xsl:text><xsl:apply-templates select="node()"><xsl:with-param name="indent" select="''"/></xsl:apply-templates></xsl:template>
<xsl:template match="comment()"><xsl:text>

</xsl:text><xsl:value-of select="normalize-space(.)" disable-output-escaping="yes"/><xsl:text>
</xsl:text></xsl:template>
<xsl:template match="*"><xsl:param name="indent"/><xsl:value-of select="$indent"/><xsl:text>- </xsl:text><xsl:choose><xsl:when test="@Name"><xsl:value-of select="@Name" disable-output-escaping="yes"/></xsl:when><xsl:otherwise><xsl:value-of select="local-name()"/></xsl:otherwise></xsl:choose><xsl:for-each select="@*[local-name() != 'Name']"><xsl:text>, </xsl:text><xsl:value-of select="local-name()"/><xsl:text>: </xsl:text><xsl:value-of select="." disable-output-escaping="yes"/></xsl:for-each><xsl:if test="normalize-space(text())"><xsl:text>: </xsl:text><xsl:value-of select="normalize-space(text())" disable-output-escaping="yes"/></xsl:if><xsl:text>
</xsl:text><xsl:apply-templates select="*"><xsl:with-param name="indent" select="concat($indent, '    ')"/></xsl:apply-templates></xsl:template>
</xsl:stylesheet>
