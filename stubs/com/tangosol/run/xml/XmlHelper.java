// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.run.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Loads XML documents.
 */
public class XmlHelper
    {
    /**
     * Load the XML resource named like a class, with ".xml" in place of ".class".
     *
     * @param clz  the class
     *
     * @return the document's root element
     */
    public static XmlElement loadXml(Class clz)
        {
        String sResource = clz.getSimpleName() + ".xml";
        try (InputStream in = clz.getResourceAsStream(sResource))
            {
            if (in == null)
                {
                throw new IllegalStateException("Resource not found: " + sResource);
                }
            return new XmlElement(parse(in));
            }
        catch (Exception e)
            {
            throw new IllegalStateException("Cannot load " + sResource + ": " + e, e);
            }
        }

    /**
     * Parse an XML document.
     *
     * @param in  the document
     *
     * @return the document's root element
     *
     * @throws Exception if the document cannot be read or parsed
     */
    public static Element parse(InputStream in)
            throws Exception
        {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }
