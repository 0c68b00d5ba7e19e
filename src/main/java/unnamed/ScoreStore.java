package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps eight scores and eight times in one record store holding exactly one record, always read
 * and written as record 1.
 */
public final class ScoreStore
{
	private RecordStore store = null;

	public boolean soundOn;
	public int		totalScore;

	private int		scores[],times[];

	public ScoreStore()
		throws Exception
	{
		soundOn = true;
		scores	= new int[8];
		times	= new int[8];

		try
		{
			store = RecordStore.openRecordStore("SST SCORE", true);
		}
		catch(Exception exception) { }

		// Any record count other than one counts as unusable, so defaults are written in its
		// place. Without a store they are kept for this session only.
		if(store == null || store.getNumRecords() != 1)
			resetDefaults();
		else
			load();
	}

	public final void load()
	{
		try
		{
			if(store.getRecordSize(1) > 0)
			{
				ByteArrayInputStream bytearrayinputstream;

				bytearrayinputstream = new ByteArrayInputStream(store.getRecord(1));

				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);

				// The layout is eight score ints, eight time ints, the total int and the soundOn
				// flag, 69 bytes in all; save must write them in this order.
				for(int i = 0; i < scores.length; i++)
					scores[i] = datainputstream.readInt();

				for(int j = 0; j < times.length; j++)
					times[j] = datainputstream.readInt();

				totalScore = datainputstream.readInt();
				soundOn	= datainputstream.readBoolean();

				datainputstream.close();

				bytearrayinputstream.close();
			}
		}
		catch(Exception exception)
		{
			// A short or unreadable record, which ends in EOFException, falls back to defaults.
			resetDefaults();
		}
	}

	public final void reloadAndClear()
	{
		try
		{
			// Loading first keeps the stored soundOn flag, which resetDefaults would force to
			// true.
			load();

			for(int i = 0; i < scores.length; i++)
				scores[i] = 0;

			for(int j = 0; j < times.length; j++)
				times[j] = 600;

			totalScore = 0;

			save();
		}
		catch(Exception exception) { }
	}

	public final void resetDefaults()
	{
		try
		{
			for(int i = 0; i < scores.length; i++)
				scores[i] = 0;

			for(int j = 0; j < times.length; j++)
				times[j] = 600;

			totalScore = 0;
			soundOn	= true;

			save();
		}
		catch(Exception exception) { }
	}

	public final void close()
		throws Exception
	{
		if(store != null)
		{
			store.closeRecordStore();
		}
	}

	public final void save()
		throws Exception
	{
		try
		{
			// A freshly created store restarts record IDs, so addRecord below gives ID 1, the one
			// load reads.
			if(store.getNumRecords() > 0)
			{
				store.closeRecordStore();

				RecordStore.deleteRecordStore("SST SCORE");
				store = RecordStore.openRecordStore("SST SCORE", true);
			}

			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

			for(int i = 0; i < scores.length; i++)
				dataoutputstream.writeInt(scores[i]);

			for(int j = 0; j < times.length; j++)
				dataoutputstream.writeInt(times[j]);

			dataoutputstream.writeInt(totalScore);
			dataoutputstream.writeBoolean(soundOn);

			dataoutputstream.flush();

			byte record[] = bytearrayoutputstream.toByteArray();

			store.addRecord(record, 0, record.length);

			dataoutputstream.close();

			bytearrayoutputstream.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Slots are numbered 1 to 8; 0 or 9 throws ArrayIndexOutOfBoundsException.
	 */
	public final int getTime(int slot)
	{
		return times[slot-1];
	}

	public final void setTime(int slot,int time)
	{
		times[slot-1] = time;
	}

	public final int getScore(int slot)
	{
		return scores[slot-1];
	}

	public final void setScore(int slot,int score)
	{
		scores[slot-1] = score;
	}
}
