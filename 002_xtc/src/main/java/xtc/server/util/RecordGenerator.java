/*
 * Base for generators that get element, attribute and text callbacks keyed by XTCdeweyID and turn
 * them into byte records. Subclasses call insertRecord, which appends to one list in call order,
 * and getRecords exposes that list.
 */
package xtc.server.util;

import java.util.ArrayList;
import java.util.List;

import xtc.server.nodeSvc.XTCdeweyID;

public abstract class RecordGenerator
{
	private final List<Record> records = new ArrayList<>();

	public abstract void processElement(XTCdeweyID deweyID, int vocID);

	public abstract void processAttribute(XTCdeweyID deweyID, int vocID, String value);

	public abstract void proccessText(XTCdeweyID deweyID, String value);

	public abstract void begin();

	public abstract void end();

	protected void insertRecord(XTCdeweyID deweyID, byte[] record)
	{
		records.add(new Record(deweyID, record));
	}

	public List<Record> getRecords()
	{
		// Returns the internal list itself, so callers see later inserts and their changes alter
		// it.
		return records;
	}

	/**
	 * Inner, not static, so each Record is tied to the generator that made it.
	 */
	public final class Record
	{
		public final XTCdeweyID deweyID;
		public final byte[] record;

		private Record(XTCdeweyID deweyID, byte[] record)
		{
			this.deweyID = deweyID;
			this.record = record;
		}
	}
}
