/*
 * Parses an XML stream into a list of maps, one for each direct child of the root whose name
 * equals elementTag. Each map holds that child's element children as name-to-text pairs, in
 * document order. The root's name is checked before any row is read, and a mismatch is rejected.
 */
package info.jalvorix.autoventa.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the shape that Comunicar.entitiesToXML writes,
 * <root><entity><property>value</property>...</entity>...</root>, into the maps that
 * Entity.set takes.
 */
public class EntityXmlReader {

	private String entityName;
	private String rootTag;
	private String elementTag;

	public EntityXmlReader(String entityName, String rootTag, String elementTag) {
		this.entityName = entityName;
		this.rootTag = rootTag;
		this.elementTag = elementTag;
	}

	public List<Map<String, Object>> read(InputStream is) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		if (!root.getTagName().equals(rootTag)) {
			throw new IllegalArgumentException("Se esperaba <" + rootTag + "> y hay <" + root.getTagName() + ">");
		}
		// Only direct children are scanned. Whitespace text nodes have the name "#text", so they
		// fail the tag check below along with elements of any other name.
		NodeList elements = root.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			if (!elements.item(i).getNodeName().equals(elementTag)) {
				continue;
			}
			// LinkedHashMap keeps the XML's property order. A property name that repeats keeps its
			// last value, since put overwrites.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			NodeList properties = elements.item(i).getChildNodes();
			for (int j = 0; j < properties.getLength(); j++) {
				Node property = properties.item(j);
				if (property.getNodeType() == Node.ELEMENT_NODE) {
					// getTextContent joins the text of all descendants, so a nested element is
					// flattened to its text; an empty element gives an empty string, not null.
					map.put(property.getNodeName(), property.getTextContent());
				}
			}
			// A matching element with no element children still adds an empty map.
			list.add(map);
		}
		return list;
	}
}
