package xtc.util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of numbers with titled columns and labelled rows, printable as
 * text.
 */
public class Matrix {

	private final List<String> columns = new ArrayList<String>();

	private final List<String> rowLabels = new ArrayList<String>();

	private final List<List<Double>> rows = new ArrayList<List<Double>>();

	public Matrix() {
	}

	/**
	 * Appends a column; <code>values[i]</code> becomes its cell in row i.
	 */
	public void addColumn(String title, Double[] values) {
		int col = columns.size();
		columns.add(title);
		// Values beyond the present rows are dropped, and rows added later get no cell here, so
		// columns are meant to be added after the rows.
		for (int i = 0; i < values.length && i < rows.size(); i++) {
			List<Double> row = rows.get(i);
			// Pads with nulls so the value lands at index col: a row of 1 cell gets two nulls for
			// col 3. A row already longer than col gets the value inserted, shifting its later
			// cells right.
			while (row.size() < col) {
				row.add(null);
			}
			row.add(col, values[i]);
		}
	}

	/**
	 * Appends a row, one value per column in column order.
	 */
	public void addRow(String label, Double[] values) {
		List<Double> row = new ArrayList<Double>();
		for (Double value : values) {
			row.add(value);
		}
		rowLabels.add(label);
		rows.add(row);
	}

	/**
	 * Returns the table as text: a header line with the column titles, then
	 * one line per row; cells are joined by the separator, missing cells are
	 * empty.
	 */
	public String dump(NumberFormat fmt, String separator) {
		StringBuilder sb = new StringBuilder();
		// Each title is preceded by the separator, so titles line up over cells that follow the
		// row label.
		for (String title : columns) {
			sb.append(separator).append(title);
		}
		for (int i = 0; i < rows.size(); i++) {
			sb.append('\n').append(rowLabels.get(i));
			List<Double> row = rows.get(i);
			for (int j = 0; j < columns.size(); j++) {
				sb.append(separator);
				// Short rows and null cells print as nothing between separators.
				Double value = j < row.size() ? row.get(j) : null;
				if (value != null) {
					sb.append(fmt.format(value));
				}
			}
		}
		return sb.toString();
	}
}
