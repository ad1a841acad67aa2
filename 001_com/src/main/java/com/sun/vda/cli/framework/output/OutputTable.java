package com.sun.vda.cli.framework.output;

import java.util.ArrayList;
import java.util.List;

/**
 * Transpoter class for table output
 * 
 * 
 */
public class OutputTable extends CliOutput {

	public OutputTable() {
		this(0, true);
	}

	/**
	 * Constructor for OutputTable.
	 * @param sort Boolean
	 */
	public OutputTable(Boolean sort) {
		// The sort flag is unboxed, so it must not be null.
		this(0, sort.booleanValue());
	}

	/**
	 * Constructor for OutputTable.
	 * @param indentation int
	 * @param sort boolean
	 */
	public OutputTable(int indentation, boolean sort) {
		super(indentation);
		mSort = sort;
	}

	/**
	 * Method addColumn.
	 * @param header String
	 * @param width int
	 * @param leftAlignment boolean
	 */
	public void addColumn(String header, int width, boolean leftAlignment) {
		mCols.add(new OutputTableCol(header, width, leftAlignment));
	}

	/**
	 * Method addRow.
	 * @param values String[]
	 */
	public void addRow(String[] values) {
		// Widths and alignments are copied from the columns at the time of adding. Columns added
		// later do not affect existing rows.
		int[] widths = new int[values.length];
		boolean[] leftAlignments = new boolean[values.length];
		// Values beyond the defined columns keep width 0
		for (int i = 0; i < values.length; ++i) {
			if (i < mCols.size()) {
				widths[i] = mCols.get(i).getWidth();
				leftAlignments[i] = mCols.get(i).getLeftAlignment();
			}
		}
		// The row takes the current indentation. setIndentation() later updates all rows.
		mRows.add(new OutputTableRow(values, widths, leftAlignments,
				getIndentation()));
	}

	/**
	 * Method setIndentation.
	 * @param indentation int
	 * @see com.sun.vda.cli.framework.output.CliOutput#setIndentation(int)
	 */
	@Override
	public void setIndentation(int indentation) {
		super.setIndentation(indentation);
		for (OutputTableRow row : mRows) {
			row.setIndentation(indentation);
		}
	}

	/**
	 * Method getCols.
	 * @return List<OutputTableCol>
	 */
	public List<OutputTableCol> getCols() {
		return mCols;
	}

	/**
	 * Method getRows.
	 * @return List<OutputTableRow>
	 */
	public List<OutputTableRow> getRows() {
		return mRows;
	}

	private List<OutputTableCol> mCols = new ArrayList<OutputTableCol>();

	private List<OutputTableRow> mRows = new ArrayList<OutputTableRow>();

	private Boolean mSort;
}
