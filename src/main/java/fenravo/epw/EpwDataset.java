/*
 * An unchangeable snapshot of the records of an EPW: each record is copied when the snapshot is
 * taken, so later edits of the EPW do not reach it.
 */
package fenravo.epw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EpwDataset {
    private final List<EPW_Data_Fields> records;

    private EpwDataset(List<EPW_Data_Fields> records) {
        this.records = Collections.unmodifiableList(records);
    }

    public static EpwDataset from(EPW epw) {
        List<EPW_Data_Fields> copies = new ArrayList<>(epw.getEpw_data_fields().size());
        for (EPW_Data_Fields record : epw.getEpw_data_fields()) {
            copies.add(record.copy());
        }
        return new EpwDataset(copies);
    }

    public List<EPW_Data_Fields> records() { return records; }

    public int size() { return records.size(); }
}
