/*
 * Turns the node stream from DocumentProcessor into elementless records. Text and attribute values
 * are written at once under their node's PCR, while an element is held back until the next node
 * shows whether it has content. If the next node lies inside the element, the element gets no
 * record of its own; if not, or if the stream ends, it is written as a record with a null value.
 */
package xtc.server.util;

import java.util.Stack;

import xtc.server.accessSvc.elementless.ElementlessRecordAccess;
import xtc.server.nodeSvc.XTCdeweyID;

public class ElementlessRecordGenerator extends RecordGenerator {

	protected final ElementlessRecordAccess recordAccess;
	/**
	 * Holds at most one entry, because each check clears it before processElement pushes the next
	 * element.
	 */
	private final Stack<MyElement> pendingElements;
	
	public ElementlessRecordGenerator() {
		this.pendingElements = new Stack<>();
		this.recordAccess = new ElementlessRecordAccess();
	}
	
	/**
	 * @see xtc.server.util.RecordGenerator#proccessText(xtc.server.nodeSvc.XTCdeweyID,
	 *      java.lang.String)
	 */
	@Override
	public void proccessText(XTCdeweyID deweyID, String textContent) {
		insertText(deweyID, textContent);
	}
	
	private void insertText(XTCdeweyID deweyID, String textContent) {
		checkForPendingElement(deweyID);

		insertRecord(deweyID, recordAccess.createRecord(deweyID.getPCR(), textContent, null));
	}

	/**
	 * @see xtc.server.util.RecordGenerator#processAttribute(xtc.server.nodeSvc.XTCdeweyID,
	 *      int, java.lang.String)
	 */
	@Override
	public void processAttribute(XTCdeweyID deweyID, int nameVocId, String value) {
		insertAttribute(deweyID, nameVocId, value);

	}
	
	private void insertAttribute(XTCdeweyID deweyID, int nameVocId, String value) {
		checkForPendingElement(deweyID);

		// nameVocId does not enter the record; only the PCR and the value do.
		insertRecord(deweyID, recordAccess.createRecord(deweyID.getPCR(), value, null));
	}

	/**
	 * @see xtc.server.util.RecordGenerator#processElement(xtc.server.nodeSvc.XTCdeweyID,
	 *      int)
	 */
	@Override
	public void processElement(XTCdeweyID deweyID, int nameVocId) {
		checkForPendingElement(deweyID);
		insertElement(deweyID, nameVocId);

	}
	
	private void insertElement(XTCdeweyID deweyID, int nameVocId) {
		pendingElements.push(new MyElement(deweyID, nameVocId));
	}

	/**
	 * A node inside the pending element means the element has content and needs no record, so only
	 * a node outside it triggers the empty record; either way the pending entry is then dropped.
	 */
	private void checkForPendingElement(XTCdeweyID inspectedDeweyID) {
		if(!pendingElements.isEmpty()) {
			MyElement pendingElement = pendingElements.peek();
			if(!pendingElement.deweyID.isAncestorOf(inspectedDeweyID)) {
				writeEmptyElement();
			}
		}
		pendingElements.clear();
	}
	
	private void writeEmptyElement() {
		MyElement poppedElement = pendingElements.pop();
		XTCdeweyID deweyID = poppedElement.deweyID;
		insertRecord(deweyID, recordAccess.createRecord(deweyID.getPCR(), null, null));
	}

	/**
	 * @see xtc.server.util.RecordGenerator#end()
	 */
	@Override
	public void end() {
		// Flushes an element still held at the end, such as a trailing empty element.
		if(!pendingElements.isEmpty()) writeEmptyElement();
	}

	/**
	 * @see xtc.server.util.RecordGenerator#begin()
	 */
	@Override
	public void begin() {

	}

	private final class MyElement {
		final XTCdeweyID deweyID;
		final int vocID;
		
		private MyElement(XTCdeweyID deweyID, int vocID) {
			super();
			this.deweyID = deweyID;
			this.vocID = vocID;
		}
	}
}
