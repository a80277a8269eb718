package uz.yt.eimzo.idcard.usertool;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import uz.yt.eimzo.idcard.usertool.dto.FileInfo;

/**
 * Read-only table of card files: column 0 the file's name (the FileType constant name, which the
 * icon renderer keys on), column 1 its size in bytes, column 2 its title. Cells are read from the
 * FileInfo objects, so update() shows sizes changed through setSize.
 */
public class FilesTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Файл", "Размер", "Описание"};

    public final List<FileInfo> files;

    public FilesTableModel(List<FileInfo> files) {
        this.files = files;
    }

    public static FilesTableModel build(List<FileInfo> files) {
        return new FilesTableModel(new ArrayList<FileInfo>(files));
    }

    /** Repaints every row, keeping the selection. */
    public void update() {
        if (!files.isEmpty()) {
            fireTableRowsUpdated(0, files.size() - 1);
        }
    }

    @Override
    public int getRowCount() {
        return files.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        FileInfo fi = files.get(row);
        switch (column) {
            case 0:
                return fi.getName();
            case 1:
                return fi.getSize();
            default:
                return fi.getTitle();
        }
    }
}
