/*
 * Keeps the game's progress, settings and high-score table in one record of the device record
 * store, and moves it in and out of the shared fields of the game object. load fills those fields
 * from the record, or from starting defaults when the store has no records. save replaces the
 * store with a fresh record. Both walk the fields in the same fixed order with no tags or count,
 * so the two methods must change together.
 */
package DalbeLio.Icebricks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameStore
{
    /**
     * Both methods read and write this object's public fields directly; nothing is cached here.
     */
    private final Icebricks game;
    private RecordStore recordStore = null;

    public GameStore(Icebricks game)
    {
        this.game = game;
    }

    public final void load()
    {
        try
        {
            // Opening with true creates the store on first run, so a new install reaches the empty
            // branch below.
            this.recordStore = RecordStore.openRecordStore("IceBricksRecord", true);
            if (0 == this.recordStore.getNumRecords())
            {
                this.game.level = 1;
                this.game.overallLevels[0] = 1;
                this.game.overallLevels[1] = 1;
                this.game.overallLevels[2] = 8;
                this.game.overallLevels[3] = 15;
                this.game.colours = 2;
                this.game.bestScores[1] = 0;
                this.game.bestScores[2] = 0;
                this.game.bestScores[3] = 0;

                for (int i = 0; i < this.game.scoreCount; ++i)
                {
                    this.game.names[i] = "Empty";
                    this.game.scores[i] = 0;
                }
            } else
            {
                try
                {
                    // Record IDs start at 1 in a new store, and save writes exactly one record
                    // into a new store, so the data sits in record 1.
                    byte[] record = this.recordStore.getRecord(1);
                    ByteArrayInputStream input = new ByteArrayInputStream(record);
                    DataInputStream data = new DataInputStream(input);
                    this.game.level = data.readInt();
                    // Four raw bytes, one per entry of overallLevels.
                    data.read(this.game.overallLevels, 0, 4);
                    this.game.soundOn = data.readBoolean();
                    this.game.continueEnabled = data.readBoolean();
                    this.game.bestScores[1] = data.readInt();
                    this.game.bestScores[2] = data.readInt();
                    this.game.bestScores[3] = data.readInt();

                    // The table length is not stored, so exactly scoreCount name/score pairs are
                    // read, and a record written with another count misreads. A failure part way
                    // leaves the fields read so far updated and the rest unchanged.
                    for (int i = 0; i < this.game.scoreCount; ++i)
                    {
                        this.game.names[i] = data.readUTF();
                        this.game.scores[i] = data.readInt();
                    }

                    data.close();
                } catch (IOException e)
                {
                }
            }

            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e)
        {
        }
    }

    public final void save()
    {
        try
        {
            // The whole state is kept in a single record of a freshly created store
            RecordStore.deleteRecordStore("IceBricksRecord");
            this.recordStore = RecordStore.openRecordStore("IceBricksRecord", true);

            try
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(output);
                // Layout, matching load: level (4 bytes), four level bytes, two booleans (1 byte
                // each), three best scores (12 bytes), then per entry a UTF name (2-byte length
                // plus bytes) and a 4-byte score. A fresh table of twelve "Empty" names takes 12 ×
                // (7 + 4) = 132 bytes after the 22-byte header, 154 in all.
                data.writeInt(this.game.level);
                data.write(this.game.overallLevels, 0, 4);
                data.writeBoolean(this.game.soundOn);
                data.writeBoolean(this.game.continueEnabled);
                data.writeInt(this.game.bestScores[1]);
                data.writeInt(this.game.bestScores[2]);
                data.writeInt(this.game.bestScores[3]);

                for (int i = 0; i < this.game.scoreCount; ++i)
                {
                    data.writeUTF(this.game.names[i]);
                    data.writeInt(this.game.scores[i]);
                }

                byte[] bytes = output.toByteArray();
                data.close();
                this.recordStore.addRecord(bytes, 0, bytes.length);
            } catch (IOException e)
            {
            }

            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e)
        {
        }
    }
}
