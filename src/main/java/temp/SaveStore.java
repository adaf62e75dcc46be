package temp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * SaveStore (record management system)
 *
 */
public final class SaveStore {
    
    /**
     * Name of the record store to save to
     */
    private static String recordStoreName = "RS_SOL_8x1";
    
    /**
     * Pointer to the record store
     */
    private RecordStore store;

    /**
     * Current record's ID
     */
    private int recordId = -1;
    
    /**
     * Whether the language screen is still to be shown on the first start
     */
    public boolean firstRun = true;
    
    /**
     * Stored language, also passed to the font info object
     */
    public static int language = 0;
    
    /**
     * Get the value if music is enabled
     */
    public boolean musicEnabled = false;
    
    /**
     * Stored scores, 8 rows of 5
     */
    public int[][] scores = new int[8][5];
    
    /**
     * Stored times, 8 rows of 5
     */
    public String[][] times = new String[8][5];
    
    /**
     * Constructor
     */
    public SaveStore() {
        //initialize scores to 999 and times to "00:00"
        for (int row = 0; row < scores.length; row++) {
            for (int col = 0; col < scores[row].length; col++) {
                scores[row][col] = 999;
                times[row][col] = "00:00";
            }
        }
        //load preferences to this object
        this.load();
    }

    /**
     * Load preferences data from RecordStore
     */
    private void load() {
        // The store must hold exactly 9 records. Any other count discards it and writes 9 one-byte
        // records whose flag says there is no data. Only record 1 is read. On any exception the
        // defaults, or the values read so far, remain.
        try {
            //try opening the store database
            this.store = RecordStore.openRecordStore(recordStoreName, true);
            //if the number of records doesn't equal 9, then the record store is new
            //or changed - recreate the record store
            if (store.getNumRecords() != 9) {
                //close the current record store
                store.closeRecordStore();
                //delete the old record store
                RecordStore.deleteRecordStore(recordStoreName);
                //create a new one
                store = RecordStore.openRecordStore(recordStoreName, true);
                //create the output streams
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                //indicate that there is no save data
                dos.writeBoolean(false);
                //create 9 records
                for(int i = 1; i <= 9; i++) {
                    // In a freshly created store the records get IDs 1 to 9, which is why record 1
                    // is fetched and set directly by ID.
                    store.addRecord(baos.toByteArray(), 0, 1);
                }
                //close the streams
                dos.close();
                baos.close();
            }
            //enumerate through the records to load in the saved data
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                //get the first record
                byte[] next = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(next);
                DataInputStream dis = new DataInputStream(bais);
                //get the boolean flag indicating if saved data has been recorded
                boolean hasData = dis.readBoolean();
                if (hasData) {
                    //get the first-run flag, language, and music enable data
                    firstRun = dis.readBoolean();
                    // language is static, so this also sets the value the font object is built from.
                    language = dis.readInt();
                    musicEnabled = dis.readBoolean();
                    //get the scores and times
                    for(int row = 0; row < scores.length; row++) {
                        // Row width is fixed at 5 here and in save(). Both must use the same
                        // order: all scores first, then all times.
                        for(int col = 0; col < 5; col++) {
                            scores[row][col] = dis.readInt();
                        }
                    }
                    for(int row = 0; row < scores.length; row++) {
                        for(int col = 0; col < 5; col++) {
                            times[row][col] = dis.readUTF();
                        }
                    }
                }
                //close all the data streams
                dis.close();
                bais.close();
            }
            //destroy the Enumeration pointer
            e.destroy();
            //close the record store
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {}
        }
    }
    
    /**
     * Save object to RecordStore
     */
    public final void save() {
        //create the stream objects
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The record 1 layout is flag, first run, language, music, 40 ints, then 40 UTF strings. With
        // default times each string takes 7 bytes, so the record is 1+1+4+1+160+280 = 447 bytes.
        try {
            //open the record store
            store = RecordStore.openRecordStore(recordStoreName, true);
            //indicate there is saved data, then write all prefs
            dos.writeBoolean(true);
            dos.writeBoolean(firstRun);
            dos.writeInt(language);            
            dos.writeBoolean(musicEnabled);            
            //write out all scores and times
            for (int row = 0; row < scores.length; row++) {
                for(int col = 0; col < 5; col++) {
                    dos.writeInt(scores[row][col]);
                }
            }
            for(int row = 0; row < scores.length; row++) {
                for(int col = 0; col < 5; col++) {
                    dos.writeUTF(times[row][col]);
                }
            }
            //get the byte array out of the ByteArrayOutputStream
            byte[] record = baos.toByteArray();
            //if the recordID is -1, set the record
            if (recordId == -1) {
                // Only record 1 is rewritten; records 2 to 9 keep their contents.
                store.setRecord(1, record, 0, record.length);
            }
            else {
                store.deleteRecord(1);
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            //close the stream objects
            dos.close();
            baos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {}
        }
    }
}
