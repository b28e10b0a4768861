/*
 * Builds an independent, editable set of rows from an EpwDataset by re-parsing each source row's
 * text, and keeps the dataset as its origin. Reads and writes go by row index, through an EpwField
 * that knows how to get and set its column on a row.
 */
package fenravo.epw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Owned mutable copy of the rows of an EPW dataset. */
public final class EpwWorkingCopy {
    private final EpwDataset source;
    private final ArrayList<EPW_Data_Fields> records;

    private EpwWorkingCopy(EpwDataset source, ArrayList<EPW_Data_Fields> records) {
        this.source = source;
        this.records = records;
    }

    /**
     * Returns rows that are separate objects from the dataset's rows, so edits here leave the
     * source rows untouched.
     */
    static EpwWorkingCopy from(EpwDataset source) {
        ArrayList<EPW_Data_Fields> copy = new ArrayList<>(source.size());
        for (EPW_Data_Fields record : source.records()) {
            // The -1 limit keeps trailing empty fields, so a row ending in blank columns keeps its
            // full field count.
            copy.add(new EPW_Data_Fields(record.getString().trim().split(",", -1)));
        }
        return new EpwWorkingCopy(source, copy);
    }

    public EpwDataset source() { return source; }
    public int size() { return records.size(); }
    public EPW_Data_Fields record(int index) { return records.get(index); }
    /**
     * Callers get a read-only view, so rows cannot be added or removed through it.
     */
    public List<EPW_Data_Fields> records() { return Collections.unmodifiableList(records); }
    public double value(int index, EpwField field) { return field.get(records.get(index)); }
    public void set(int index, EpwField field, double value) { field.set(records.get(index), value); }

    /** Returns the backing row list itself, not a copy. */
    public ArrayList<EPW_Data_Fields> mutableRecordsForLegacyAdapter() { return records; }
}
