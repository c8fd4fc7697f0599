/*
 * Turns an XML string into a DOM Document and reads values from nodes: parseDocument returns null
 * when anything fails, getNodeText picks the first non-blank text child, and getAttribute falls
 * back to an empty string.
 */
package ads.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {

	public static Document parseDocument(String str) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// External entity expansion is switched off where the parser supports it;
				// unsupported features are ignored and parsing still goes ahead.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// The parser does not support these features.
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(str));
			doc = db.parse(is);
		} catch (Exception ex) {
		}
		return doc;
	}

	public static String getNodeText(Node node) {
		NodeList child = node.getChildNodes();
		String text = null;
		for (int j = 0; j < child.getLength(); j++) {
			// Each child is cast to character data; the result is the first trimmed non-empty
			// text, else the last trimmed value, or null when there are no children.
			CharacterData cd = (CharacterData) child.item(j);
			text = cd.getData().trim();
			if (text.length() != 0)
				break;
		}
		return text;
	}

	public static String getAttribute(Node node, String name) {
		String attr = "";
		if (node != null) {
			NamedNodeMap att = node.getAttributes();
			Node namedNode = att.getNamedItem(name);
			if (namedNode != null) {
				attr = namedNode.getNodeValue();
			}
		}
		return attr;
	}

}
