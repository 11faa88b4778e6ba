import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveManager {
   /**
    * Appends a new record on every call and never removes old ones; loadGame() reads the newest.
    */
   public final void saveGame(String data) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("SaveGame", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         // writeUTF fails for strings whose encoded form exceeds 65535 bytes; the error is only
         // printed.
         output.writeUTF(data);
         byte[] record = bytes.toByteArray();
         store.addRecord(record, 0, record.length);
         output.close();
      } catch (Exception e) {
         System.out.println("Exception from..store 2" + e);
      } finally {
         closeStore(store);
      }

   }

   public final void saveScore(String data) {
      int index = 0;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("SaveScore", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeUTF(data);
         byte[] record = bytes.toByteArray();
         int numRecords = store.getNumRecords();
         // Keeps at most six records; once full, the last one is overwritten
         if (numRecords < 6) {
            store.addRecord(record, 0, record.length);
         } else {
            // Record ids start at 1, so with six or more records this overwrites id numRecords;
            // that is the last record only if no record was ever deleted.
            store.setRecord(numRecords, record, 0, record.length);
         }

         output.close();
      } catch (Exception e) {
         System.out.println("Exception from..store 2" + e);
      } finally {
         closeStore(store);
      }

   }

   private static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Returns the newest record, the one with the highest id, or null if there are none or reading
    * fails; the store is created if it is missing.
    */
   public static String loadGame() {
      String data = null;

      try {
         RecordStore store = RecordStore.openRecordStore("SaveGame", true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);

         // The enumeration order is unspecified, so the record ids decide which is newest.
         int newest = 0;
         while(records.hasNextElement()) {
            newest = Math.max(newest, records.nextRecordId());
         }
         if (newest > 0) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(newest)));
            data = input.readUTF();
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Exception from..store 2" + e);
      }

      return data;
   }

   /**
    * Any error, such as the store not existing, is ignored.
    */
   public static void deleteGame() {
      try {
         RecordStore.deleteRecordStore("SaveGame");
      } catch (Exception e) {
         ;
      }

   }
}
