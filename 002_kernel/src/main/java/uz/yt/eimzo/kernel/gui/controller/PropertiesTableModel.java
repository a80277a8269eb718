/*
 * Table model for name/value property rows that cannot be edited. build turns each Property into a
 * two-cell row under the fixed column titles.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import uz.yt.eimzo.kernel.gui.controller.dto.Property;

public class PropertiesTableModel extends DefaultTableModel {
	public PropertiesTableModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}
	/**
	 * Returns false for every cell, so the table is display-only whatever the data.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	/**
	 * The rows follow the list's order. For example, two properties give a 2×2 array with names in
	 * column 0 and values in column 1. An empty list gives a table with headers and no rows.
	 */
	public static PropertiesTableModel build(List<Property> list){
		final Object[] columnNames = new Object[]{"Свойство", "Значение"};

		Object data[][] = new Object[list.size()][];
		int row = 0;
		for(final Property p: list){
			data[row] = new Object[2];
			data[row][0] = p.getName();
			data[row][1] = p.getValue();
			row++;
		}
		return new PropertiesTableModel(
				data,
				columnNames
		);
	}
}
