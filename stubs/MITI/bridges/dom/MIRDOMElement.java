// Stand-in for the host program.
package MITI.bridges.dom;

import org.w3c.dom.Element;

public class MIRDOMElement {
	private final Element element;

	public MIRDOMElement(Element element) { this.element = element; }
	public String getTagName() { return element.getTagName(); }
	public Element getElement() { return element; }
}
