// Stand-in for the host program.
package MITI.bridges.dom;

import MITI.util.log.MIRLogger;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class MIRDOM {
	public MIRDOM(MIRLogger logger) {
	}

	/** The root element, or null when the file does not parse. */
	public MIRDOMElement parseFile(File file) {
		try {
			return new MIRDOMElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}
}
