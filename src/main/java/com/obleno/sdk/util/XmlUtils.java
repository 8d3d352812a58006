/*
 * Static helpers over the W3C DOM for reading ad XML. They parse a string into a Document, read
 * element text and attributes, find tags and Extension nodes, and serialize nodes back to a
 * string. parseNodes and parseRootElement share parseDocument. Apart from parseRootElement, which
 * throws, the helpers log through Logger and return null, "" or an empty list on missing input.
 * The required flag mostly decides only whether a miss is logged.
 */
package com.obleno.sdk.util;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtils {
    private static final String logTag = XmlUtils.class.getSimpleName();
    public static final String nullString = null;

    /**
     * Null, empty or whitespace-only input gives 0. Any other input goes to Integer.parseInt
     * untrimmed, so " 5" throws NumberFormatException.
     */
    public static int parseIntSafe(String intStr) {
        return intStr == null || intStr.trim().equals("") ? 0 : Integer.parseInt(intStr);
    }

    /**
     * Joins the values of direct text, CDATA and comment children, and skips element children with
     * a message on stderr. For example, <a>x<![CDATA[y]]><b/></a> gives "xy". A null element gives
     * "".
     */
    public static String getText(Element e) {
        if (e == null) {
            return "";
        } else {
            StringBuffer buf = new StringBuffer();
            NodeList children = e.getChildNodes();

            for (int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                if (child.getNodeType() != Node.TEXT_NODE && child.getNodeType() != Node.CDATA_SECTION_NODE && child.getNodeType() != Node.COMMENT_NODE) {
                    System.err.println("Mixed content! Skipping child element " + child.getNodeName());
                } else {
                    buf.append(child.getNodeValue());
                }
            }

            return buf.toString();
        }
    }


    public static String getChildText(Element adXml, String tag) {
        return getChildText(adXml, tag, false);
    }

    /**
     * Walks all descendants named tag in document order and returns the untrimmed text of the
     * first one whose trimmed text is non-empty. For example, <ad><t> </t><t>A</t></ad> with tag
     * "t" gives "A". If every match is blank, or there is none, the result is null.
     */
    public static String getChildText(Element xml, String tag, boolean required) {
        if (xml != null) {
            for (int i = 0; i < xml.getElementsByTagName(tag).getLength(); i++) {
                if ((xml.getElementsByTagName(tag).item(i).getNodeType() != Node.ELEMENT_NODE)) {
                    return null;
                }
                Node childNode = xml.getElementsByTagName(tag).item(i);
                if (childNode != null && !getText((Element) childNode).trim().equals("")) {
                    return getText((Element) childNode);
                }
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "xml should exist");
        }
        return null;
    }

    /**
     * Wraps the two tags into an array for the array overload; the three-tag overload below does
     * the same.
     */
    public static String findChildTag(Element adXML, boolean required, String s1, String s2) {
        String[] options = {s1, s2};
        return findChildTag(adXML, required, options);
    }

    public static String findChildTag(Element creativeXml, boolean required,
                                      String s1, String s2, String s3) {
        String[] options = {s1, s2, s3};
        return findChildTag(creativeXml, required, options);
    }


    /**
     * Only the last element child is examined, because the loop keeps overwriting child. When
     * required is set, the child's own tag name is returned if it equals any of tags, ignoring
     * case, and null otherwise. For example, children <Linear/><NonLinear/> with tags
     * {"linear","nonlinear"} give "NonLinear". With no element children, the result is null and a
     * message is logged.
     */
    public static String findChildTag(Element xml, boolean required, String[] tags) {
        String found = null;
        if (xml != null) {
            Element child = null;
            for (int i = 0; i < xml.getChildNodes().getLength(); i++) {
                if (xml.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
                    child = (Element) xml.getChildNodes().item(i);
                }
            }
            if (child == null) {
                Logger.log(LoggingBehavior.ERRORS, logTag, xml.getTagName() + " : node should exist");
            } else if (required) {
                for (int i = 0; i < tags.length; i++) {
                    if (tags[i].equalsIgnoreCase(child.getTagName())) {
                        found = child.getTagName();
                        break;
                    }
                }
                if (found == null) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "node should be one of the following" + Arrays.toString(tags));
                }
            } else {
                // Without required, the last child's tag name is returned whatever tags holds.
                found = child.getTagName();
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "xml is null");

        }
        return found;
    }

    /**
     * Writes every node in order into one writer, without an XML declaration. If a transform
     * fails, the text already written is returned. A null list is caught by the handler, so the
     * result is "".
     */
    public static String toXmlString(NodeList list) {
        DOMSource domSource = new DOMSource();
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        Transformer transformer;
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < list.getLength(); i++) {
                domSource.setNode(list.item(i));
                transformer.transform(domSource, result);
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "ParserException:" + e.toString());
        }

        return writer.toString();
    }

    /**
     * Returns the document's top-level children, which are the root element plus any top-level
     * comments or processing instructions. It returns null if the factory setup or the parse
     * failed.
     */
    public static NodeList parseNodes(String s) {
        DocumentBuilder db;
        NodeList nodeList = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse external entities wherever the parser supports these features
            String[] externalFeatures = {
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities",
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
            for (String feature : externalFeatures) {
                try {
                    // Failures are swallowed one feature at a time, so an unsupported feature does
                    // not stop the others from being turned off.
                    dbf.setFeature(feature, false);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
            }
            db = dbf.newDocumentBuilder();
            Document doc = parseDocument(db, s);
            nodeList = doc.getChildNodes();
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "ParserException:" + e.toString());
        }
        return nodeList;
    }

    /**
     * Parse and I/O errors reach the caller instead of being logged.
     */
    public static Element parseRootElement(DocumentBuilder db, String s) throws IOException,
            SAXException {
        Document doc = parseDocument(db, s);
        return doc.getDocumentElement();
    }


    /**
     * Like getText, but keeps only CDATA children. Text nodes, including whitespace between tags,
     * are skipped with a stderr message. For example, <a> <![CDATA[x]]></a> gives "x".
     */
    public static String getCdataText(Element e) {
        if (e == null) {
            return "";
        } else {
            StringBuffer buf = new StringBuffer();
            NodeList children = e.getChildNodes();

            for (int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                if (child.getNodeType() != Node.CDATA_SECTION_NODE) {
                    System.err.println("Mixed content! Skipping child element " + child.getNodeName());
                } else {
                    buf.append(child.getNodeValue());
                }
            }

            return buf.toString();
        }
    }

    public static String getAttributeValue(Element xml, String attribute) {
        return getAttributeValue(xml, attribute, false);
    }

    /**
     * DOM getAttribute returns "" for an absent attribute, so missing and empty both end as null.
     * required only adds the log line for a missing attribute.
     */
    public static String getAttributeValue(Element xml, String attribute, boolean required) {
        if (xml != null) {
            String found = xml.getAttribute(attribute);
            // An attribute that is present but empty takes the same path as one that is missing.
            if (found == null || found.equals("")) {
                if (required) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "NodeName " + xml.getNodeName() + " should contain attribute: " + attribute);
                    return null;
                }
            } else {
                return found;
            }
        } else if (required) {
            Logger.log(LoggingBehavior.ERRORS, logTag, "null xml");
            return null;
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "null xml");
            return null;
        }
        return null;
    }

    /**
     * Keeps the untrimmed text of each element whose trimmed text is non-empty. Every item is cast
     * to Element, so the list must hold only elements.
     */
    private static ArrayList<String> collectTextList(NodeList xmlList) {
        ArrayList<String> xmlListArray = new ArrayList<String>();

        for (int i = 0; i < xmlList.getLength(); i++) {
            Element xml = (Element) xmlList.item(i);
            if (getText(xml).trim().equals("") || getText(xml).trim().equals("")) {
                continue;
            }
            xmlListArray.add(getText(xml));
        }
        return xmlListArray;
    }


    private static Document parseDocument(DocumentBuilder db, String s)
            throws IOException,
            SAXException {
        // getBytes uses the platform default charset. The parser then decodes the bytes according
        // to the XML encoding declaration, or UTF-8 when there is none.
        InputStream is = new ByteArrayInputStream(s.getBytes());
        Document doc = db.parse(is);
        // normalize merges adjacent text nodes under the root, so getText and getChildText see
        // each run of text as one node.
        doc.getDocumentElement().normalize();
        return doc;
    }

    public static NodeList getElementsByTag(Element xml, String tag) {

        return getElementsByTag(xml, tag, false);
    }


    /**
     * A null xml logs a message and returns null. Otherwise the result is the live list of all
     * descendants named tag, which is empty when none exist.
     */
    public static NodeList getElementsByTag(Element xml, String tag, boolean required) {
        NodeList nodeList = null;
        if (xml != null) {
            nodeList = xml.getElementsByTagName(tag);
            if (nodeList == null) {
                if (required && ((nodeList == null) || (nodeList.getLength() == 0))) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "error " + tag + " should have nodes inside");
                    return null;
                }
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "null xml-no " + tag + " found!");
            return nodeList;

        }

        return nodeList;
    }


    /***
     * Collects the Extension nodes below xml that contain a tag of the given type or carry it as their type attribute
     * @param xml node holding the Extension tags
     * @param type the tag name or type attribute to match
     * @return returns an ArrayList of the matching nodes
     */
    public static ArrayList<Element> getExtensionsByType(Element xml, String type) {
        ArrayList<Element> arr = new ArrayList<Element>();
        NodeList list;
        if (xml != null) {
            list = XmlUtils.getElementsByTag(xml, "Extension", true);
            if (list != null) {
                for (int i = 0; i < list.getLength(); i++) {
                    Element extension = (Element) list.item(i);

                    // A nested element named type is checked first, and the first one found is
                    // added instead of the Extension itself. For example, <Extension
                    // type="x"><x/></Extension> with type "x" adds <x>.
                    if (extension != null && extension.getElementsByTagName(type).getLength() > 0) {
                        Logger.log(LoggingBehavior.ERRORS, logTag, "new extension found:" + type);
                        arr.add((Element) extension.getElementsByTagName(type).item(0));
                    } else if (extension != null && extension.getAttribute("type").equalsIgnoreCase(type)) {
                        Logger.log(LoggingBehavior.ERRORS, logTag, "new extension found::" + type);
                        arr.add(extension);
                    }
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, logTag, "No Extenstion tags were found!");
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "There is no Extension tag was provided");
        }
        return arr;
    }

    /**
     * Only the first matching descendant is considered, because every branch in the loop returns.
     * It is returned when it has any child node, and null otherwise. For example,
     * <ad><t/><t>v</t></ad> gives null because the first <t> is empty. A null xml or no match logs
     * "xml must exist".
     */
    public static Element getFirstElementByTag(Element xml, String tag, boolean required) {
        Element element;
        if (xml != null) {
            for (int i = 0; i < xml.getElementsByTagName(tag).getLength(); i++) {
                if ((xml.getElementsByTagName(tag).item(i).getNodeType() != Node.ELEMENT_NODE)) {
                    continue;
                }
                element = (Element) xml.getElementsByTagName(tag).item(i);
                if (element != null && element.getFirstChild() != null) {
                    return element;
                } else if (element == null && required) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "xml null");
                    return null;
                } else if (required && element.getFirstChild() == null) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "xml should have nodes");
                    return null;
                }
                return null;
            }

        }
        Logger.log(LoggingBehavior.ERRORS, logTag, "xml must exist");
        return null;
    }

    /**
     * Returns the non-blank texts of all descendants named tag, or null when there are none or all
     * are blank, so callers never get an empty list. The raw ArrayList return type holds Strings.
     */
    public static ArrayList getChildTextList(Element xml, String tag, boolean required) {
        ArrayList<String> childtextList = null;
        if (xml != null) {
            NodeList xmlList = xml.getElementsByTagName(tag);
            if (xmlList.getLength() <= 0 && required) {
                Logger.log(LoggingBehavior.ERRORS, logTag, "node should exist[" + tag + "]");
                return null;
            } else if (xmlList != null) {
                childtextList = collectTextList(xmlList);
                if (childtextList.size() == 0 && required) {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "should have at least one[" + tag + "]");
                    return null;
                } else if (childtextList.size() <= 0) {
                    return null;
                } else {
                    return childtextList;
                }
            } else {
                return null;
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, logTag, "xml is null");
            return null;

        }
    }

    /**
     * Same as getFirstElementByTag with required false, so an empty first match returns null
     * without a log line.
     */
    public static Element getFirstElement(Element adXml, String tag) {
        return getFirstElementByTag(adXml, tag, false);
    }

}
