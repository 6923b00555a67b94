/*
 * Reads and writes a tagged binary container for biosignal recordings. A 15-byte file header with
 * a four-byte signature is followed by a MetaSeek tag, which maps each tag id to the absolute byte
 * position of that tag. Container.load reads the header and then the seek table. For each entry it
 * creates the tag through a static factory registry, rewinds the stream, skips to the stored
 * position and calls readExternal. Every tag starts with a seven-byte TagHeaderRec (magic, id,
 * version, total size), and subclasses append their own BinaryRecord payload after it.
 * MultiDataBlockHeader packs queued data blocks into fixed-size pages and records cue points,
 * which CueingData groups by data type into Cues tables for time lookup.
 */
package com.dalvevan.telecardian.client.models.structs;

import android.util.Log;

import com.dalvevan.telecardian.client.models.SimpleLocationInfo;
import com.dalvevan.utils.BinaryRecord;
import com.dalvevan.utils.RecordChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class BioSignalExContainerStructs {
    /**
     * Data type ids carried by data blocks. DataBlockHeaderRec stores the type in one byte.
     * MultiDataBlockHeader.readExternal stops scanning a page at type 0 or 0xFF, so neither value
     * can serve as a data type.
     */
    public final static int ECG_DATA_TYPE_ID    = 32;
    public final static int RESP_DATA_TYPE_ID    = 33;
    public final static int BEAT_TYPE_ID    = 41;
    public final static int BATTERY_DATA_TYPE_ID = 37;
    public final static int BUTTON_DATA_TYPE_ID = 38;
    public final static int ELECTRODES_QUALITY_DATA_TYPE_ID = 39;
    public final static int BIKE_DATA_TYPE_ID   = 40;
    /**
     * Default page size in bytes for MultiDataBlockHeader. MultiDataBlockHeader.CAPACITY copies it
     * once, when that class is initialized, so a later change here does not reach CAPACITY.
     */
    public static int BLOCK_CAPACITY      = 10240;

    /**
     * Tag ids are stored as one byte in both the tag header and each seek entry. getTegId of each
     * Tag subclass must return its id here, because findTag, the factory registry and the seek
     * table are all keyed by it.
     */
    private static final int META_SEEK_TAG_ID        = 2;
    private static final int DATA_PRESENCE_TAG_ID    = 4;
    private static final int ECG_INFO_TAG_ID         = 5;
    private static final int RECORDER_INFO_TAG_ID    = 6;
    private static final int EXTENDED_INFO_TAG_ID    = 7;
    private static final int PATIENT_INFO_TAG_ID     = 8;
    private static final int ADDITIONAL_INFO_TAG_ID  = 48;
    private static final int ECG_PARAMETERS_TAG_ID   = 49;
    private static final int BIKE_INFO_TAG_ID        = 9;
    private static final int CUEING_DATA_TAG_ID      = 37;
    private static final int MULTI_DATA_BLOCK_HEADER_TAG_ID = 33;
    private static final int CLUSTERS_TAG_ID         = 32;
    private static final int CUES_TAG_ID             = 38;

    // Reads up to size bytes of tag data, stopping early at the end of the stream.
    private static byte[] readTagData(InputStream in, int size) throws FileCorruptedException, IOException {
        // A negative size means the declared tag size is smaller than the seven-byte tag header,
        // as computed by getReadDataSize, so the tag is rejected as corrupted.
        if (size < 0)
            throw new FileCorruptedException();
        // The payload is copied in chunks of at most 8192 bytes, and the initial buffer is capped
        // at that size. A huge declared size therefore only grows memory as real bytes arrive from
        // the stream.
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            // Never asks for more than is still owed. After the loop the stream sits exactly at
            // the end of the payload, unless the stream ended first.
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // At end of stream the loop stops and returns the bytes read so far. The caller's
            // record then loads from a buffer shorter than the declared size.
            if (n < 0)
                break;
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }

    /**
     * Tag whose payload is one four-byte record carrying the upper 32 bits of a 64-bit data size.
     * The tag header's own 32-bit size field supplies the rest when the tag is read.
     */
    public static class Clusters extends Tag {
        private static final int CUR_VERSION = 1;
        public static final int TAG_ID = 32;
        @Override
        protected int getTegId() {return CLUSTERS_TAG_ID;}
        @Override
        protected int getCurVersion() {return CUR_VERSION;}

        /**
         * Four-byte record holding only the high half of the size.
         */
        private static class ClustersRec extends BinaryRecord {
            @Override
            public int getSize() {
                return 4;
            }

            public long sizeHigh;

            @Override
            protected void read() {
                sizeHigh = readRawLittleEndian32();
            }

            @Override
            protected void write() {
                writeRawLittleEndian32(sizeHigh);
            }
        }

        private static class ClustersFactory implements Factory {
            @Override public Tag create() {return new Clusters();}
        }

        /**
         * Running data size. extendSize grows it and getSize adds it after the header and the
         * four-byte record.
         */
        private long mSize = 0;
        /**
         * Adds ds bytes to the data size. Negative ds shrinks it, because nothing here checks the
         * sign.
         */
        public void extendSize(int ds) {
            mSize += ds;
        }

        @Override
        public int getSize() {
            // Example: with mSize 1000, getSize returns 7 header bytes + 4 record bytes + 1000 =
            // 1011. This total is what Tag.writeExternal stamps into the tag header's size field.
            return super.getSize() + 4 + (int)mSize;
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            ClustersRec rec = new ClustersRec();
            byte[] buffer = new byte[4];
            // Fewer than four bytes available means the record is missing, so the tag is treated
            // as corrupted.
            if(in.read(buffer) < buffer.length)
                throw new FileCorruptedException();
            rec.load(buffer);
            // only the high 32 bits of the size are stored in the record
            mSize = rec.sizeHigh << 32;
            mSize += getReadDataSize();
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            ClustersRec clustersRec = new ClustersRec();
            // Masks to the upper 32 bits and shifts them down. For example, mSize 0x100000010
            // gives sizeHigh 1, and the low 0x10 is carried only through the header size.
            clustersRec.sizeHigh = (mSize & 0xffffffff00000000L) >> 32;
            byte[] buffer = clustersRec.store();
            out.write(buffer);
        }
    }

    /**
     * Owns the file header, the seek table and one tag instance per id. Tags reach mTags only
     * through buildTEG, so an id never appears twice.
     */
    public static class Container {
        private final static String TAG = Container.class.getSimpleName();
        /**
         * Four-byte signature written first in every file. load rejects any input whose first four
         * bytes differ.
         */
        public final static byte[] FILE_SIGN = {'B', 'S', 'E', 'C'};
        /**
         * The seek table is held apart from mTags. It is always written right after the file
         * header and is rebuilt from the tags' positions on every store.
         */
        public final MetaSeek mMetaSeek = new MetaSeek();
        private final ArrayList<Tag> mTags = new ArrayList<>();
        private final FileHeaderRec mFileHeaderRec = new FileHeaderRec();

        /**
         * A new container declares the header as its whole length. headerSize is stored in a
         * single byte, so header sizes above 255 would not fit.
         */
        public Container() {
            mFileHeaderRec.signature = FILE_SIGN;
            mFileHeaderRec.version = 1;
            mFileHeaderRec.headerSize = mFileHeaderRec.getSize();
            mFileHeaderRec.fileLength = mFileHeaderRec.getSize();
        }

        static {
            // Runs once when Container is first used. Ids registered here are the only ones
            // buildTEG can create. MetaSeek, Cues and MultiDataBlockHeader are not registered, so
            // buildTEG returns null for their ids.
            TagFactory.register(DATA_PRESENCE_TAG_ID, new DataPresence.DataPresenceFactory());
            TagFactory.register(ECG_INFO_TAG_ID, new EcgInfo.EcgInfoFactory());
            TagFactory.register(RECORDER_INFO_TAG_ID, new RecorderInfo.RecorderInfoFactory());
            TagFactory.register(EXTENDED_INFO_TAG_ID, new ExtendedInfo.ExtendedInfoFactory());
            TagFactory.register(ADDITIONAL_INFO_TAG_ID, new AdditionalInfo.AdditionalInfoFactory());
            TagFactory.register(ECG_PARAMETERS_TAG_ID, new EcgParameters.EcgParametersFactory());
            TagFactory.register(PATIENT_INFO_TAG_ID, new PatientInfo.PatientInfoFactory());
            TagFactory.register(BIKE_INFO_TAG_ID, new BikeInfo.BikeInfoFactory());
            TagFactory.register(CUEING_DATA_TAG_ID, new CueingData.CueingDataFactory());
            TagFactory.register(CLUSTERS_TAG_ID, new Clusters.ClustersFactory());
        }

        /**
         * Get-or-create. Repeated calls with the same id return the same instance, so data loaded
         * into a tag stays with it. New tags are appended, and that creation order is the order in
         * which store and storeAdditional write them.
         */
        public Tag buildTEG(int id) {
            Tag tag = findTag(id);
            if (tag == null) {
                // Returns null for an id with no registered factory. In that case nothing is added
                // to mTags.
                tag = TagFactory.createTag(id);
                if (tag != null) {
                    mTags.add(tag);
                }
            }
            return tag;
        }

        /**
         * Linear scan that returns the first tag whose getTegId matches, or null when none does.
         */
        protected Tag findTag(int id) {
            for(Tag tag: mTags) {
                if (tag.getTegId() == id)
                    return tag;
            }
            return null;
        }

        /**
         * Returns the furthest end offset reached by any header tag, taken from the positions set
         * by their last read or write. Example: header tags at 20 (size 100) and 120 (size 50)
         * give 170. Returns 0 when there are no header tags.
         */
        public long getHeaderSize() {
            long size = 0;
            for(Tag tag:mTags) {
                if(tag.isHeader() && size < tag.mPosition + tag.getSize())
                    size = tag.mPosition + tag.getSize();
            }
            return size;
        }


        /**
         * The stream must support reset, with its mark at the first byte of the file. Every tag
         * position in the seek table is an absolute offset that is skipped from that mark.
         */
        public void load(InputStream in) {
            try {
                int offset = mFileHeaderRec.getSize();
                byte[] buffer = new byte[offset];
                // Returns to the mark so the file header is read from offset 0, even if the stream
                // was consumed before.
                in.reset();
                int n;
                n = in.read(buffer);
                // A file shorter than the 15-byte header is rejected before any field is parsed.
                if (n < buffer.length)
                    throw new FileCorruptedException();
                mFileHeaderRec.load(buffer);
                if (!Arrays.equals(mFileHeaderRec.signature, Container.FILE_SIGN))
                    throw new FileCorruptedException();

                // The seek table is read straight after the 15-byte file header, not through a
                // seek entry. Its offset is recorded as 15.
                mMetaSeek.readExternal(in, mFileHeaderRec.getSize());

                // HashMap order is arbitrary. That is harmless because each tag is reached
                // independently by a reset followed by a skip to its absolute position.
                for (Map.Entry<Integer, Long> entry : mMetaSeek.seekEntries.entrySet()) {
                    Tag tag = buildTEG(entry.getKey());
                    in.reset();
                    // skip may move fewer bytes than asked. A mismatch is only logged, and the tag
                    // is still read from wherever the stream now stands.
                    long skip = in.skip(entry.getValue());
                    if(entry.getValue() != skip)
                        Log.e(TAG, "entry.getValue() " + entry.getValue() + " != skip" + skip);

                    // A FileCorruptedException from one tag is logged, and the remaining tags
                    // still load. IOException and runtime errors leave the loop and reach the
                    // outer catch.
                    try {
                        tag.readExternal(in, entry.getValue());
                    } catch (FileCorruptedException e) {
                        Log.e(TAG, String.format(Locale.getDefault(),
                                "TAG error id %s message %s", entry.getKey(), e.getMessage()));
                    }
                }
            } catch (Throwable e) {
                // Rethrows the original exception unchanged. Callers can receive IOException or
                // FileCorruptedException even though load declares neither.
                throw sneakyThrow(e);
            }
        }

        /**
         * Writes in two passes. The seek table is first written with whatever positions the tags
         * already hold, so that its space right after the file header is reserved. Header tags are
         * then written after it, each recording its new position. Finally the table is rebuilt and
         * overwritten in place at offset 15. The in-place rewrite works because the table's size
         * depends only on its entry count, and both passes insert the same set of ids.
         */
        public void store(RecordChannel out) throws IOException {
            out.seek(0);
            out.write(mFileHeaderRec.store());

            // First pass. New tags still carry position 0 here, but only the number of entries
            // matters for the space reserved.
            for (Tag tag : mTags)
                mMetaSeek.seekEntries.put(tag.getTegId(), tag.mPosition);
            mMetaSeek.writeExternal(out, out.position());

            // Only tags whose isHeader is true are written here. Non-header tags keep their
            // existing positions in the table, including positions set by an earlier
            // storeAdditional.
            for (Tag tag : mTags)
                if(tag.isHeader())
                    tag.writeExternal(out, out.position());

            // Second pass picks up the offsets just recorded by each header tag's writeExternal.
            for (Tag tag : mTags)
                mMetaSeek.seekEntries.put(tag.getTegId(), tag.mPosition);

            // Seeks back to the end of the file header, where the first copy of the table was
            // written, and overwrites it with the final positions.
            out.seek(mFileHeaderRec.getSize());
            mMetaSeek.writeExternal(out, out.position());
        }

        /**
         * Writes the tags flagged isAdditional one after another from offset, each recording its
         * own start. Their positions reach the seek table only on the next store call, so
         * storeAdditional must run before store for those positions to be saved.
         */
        public void storeAdditional(RecordChannel out, long offset) throws IOException {
            out.seek(offset);
            for (Tag tag : mTags) {
                if(tag.isAdditional())
                    tag.writeExternal(out, out.position());
            }
        }

        // Rethrows any exception, checked ones included, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is unchecked and erased at runtime, so no ClassCastException occurs and the
            // original throwable propagates as is. The RuntimeException return type only lets
            // callers write "throw sneakyThrow(e)".
            throw (T) thrown;
        }
    }

    /**
     * Fixed 15-byte file header: signature, header size, format version and file length.
     */
    private static class FileHeaderRec extends BinaryRecord {

        public byte[] signature;
        public int headerSize;
        public int version;
        public long fileLength;

        @Override
        public int getSize() {
            // 4 signature bytes + 1 header-size byte + 2 version bytes + 8 length bytes = 15.
            return 4 + 1 + 2 + 8;
        }

        @Override
        protected void read() {
            signature = readBytes(4);
            headerSize = readRawU8();
            version = readRawLittleEndian16();
            fileLength = readRawLittleEndian64();
        }

        @Override
        protected void write() {
            writeBytes(signature);
            writeRawU8(headerSize);
            writeRawLittleEndian16(version);
            writeRawLittleEndian64(fileLength);
        }
    }
    /**
     * Seven-byte header that starts every tag. tagSize is the whole tag length including these
     * seven bytes, as set by Tag.writeExternal from getSize.
     */
    private static class TagHeaderRec extends BinaryRecord {

        public int magic;
        public int tegId;
        public int version;
        public long tagSize;

        @Override
        public int getSize() {
            // 1 magic + 1 id + 1 version + 4 size = 7.
            return 1 + 1 + 1 + 4;
        }

        @Override
        protected void read() {
            magic = readRawU8();
            tegId = readRawU8();
            version = readRawU8();
            tagSize = readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawU8(magic);
            writeRawU8(tegId);
            writeRawU8(version);
            writeRawLittleEndian32(tagSize);
        }
    }

    /**
     * Base of every tag. It owns the seven-byte header, the tag's absolute position, and the flags
     * that tell Container.store and storeAdditional whether to write the tag. Subclasses call
     * super first in readExternal and writeExternal, then handle their payload.
     */
    public abstract static class Tag implements Externalizable {
        /**
         * Written as the first byte of every tag and compared on read. A mismatch is reported as
         * corruption together with the tag id.
         */
        private static final int MAGIC = 38;
        private final TagHeaderRec mHeaderRec = new TagHeaderRec();
        /**
         * Absolute offset of the tag's first header byte. readExternal and writeExternal set it,
         * and Container uses it to fill the seek table and compute the header size.
         */
        protected long mPosition;

        /**
         * Calls the abstract getTegId and getCurVersion from the constructor, before subclass
         * fields are initialized. Overrides must therefore return constants that do not depend on
         * instance state.
         */
        public Tag(){
            mHeaderRec.magic = MAGIC;
            mHeaderRec.tegId = getTegId();
            mHeaderRec.version = getCurVersion();
        }

        protected abstract int getCurVersion();

        protected abstract int getTegId();

        protected int getVersion() {
            return mHeaderRec.version;
        }

        /**
         * The base size is just the seven-byte header. Each override adds its payload. The result
         * must match the bytes writeExternal produces, because it is stamped into the header as
         * tagSize.
         */
        public int getSize() {
            return mHeaderRec.getSize();
        }

        public int getTagHeaderSize() {
            return mHeaderRec.getSize();
        }

        /**
         * Payload length as declared in the file. It is valid only after readExternal. Example:
         * tagSize 130 gives 130 − 7 = 123.
         */
        public int getReadDataSize() {
            return (int)mHeaderRec.tagSize - mHeaderRec.getSize();
        }

        /**
         * Reads only the seven-byte header from the current stream position, so the caller must
         * already have positioned the stream at the tag's start. offset is recorded, not used to
         * seek.
         */
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            TagHeaderRec headerRec = new TagHeaderRec();
            byte[] buffer = new byte[headerRec.getSize()];
            int n = in.read(buffer);
            // Loads however many bytes actually arrived.
            headerRec.load(buffer, 0, n);
            if (headerRec.magic != MAGIC)
                throw new FileCorruptedException("TegId " + getTegId());
            // Versions newer than getCurVersion are rejected, while older or equal ones are
            // accepted.
            if (headerRec.version > getCurVersion())
                throw new FileCorruptedException();
            // Only the size is copied from the file. mHeaderRec keeps the version set in the
            // constructor, so getVersion reports that value rather than the one read.
            mHeaderRec.tagSize = headerRec.tagSize;
            mPosition = offset;
        }

        /**
         * Records offset as the tag's position and stamps tagSize from getSize before writing the
         * header. The subclass then writes its payload right after this call, and that payload
         * must total getSize() − 7 bytes.
         */
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            mPosition = offset;
            mHeaderRec.tagSize = getSize();
            byte[] buffer = mHeaderRec.store();
            out.write(buffer);
        }

        public long getPosition() {
            return mPosition;
        }

        /**
         * Header tags are written by Container.store directly after the seek table.
         */
        protected boolean isHeader() {
            return true;
        }

        /**
         * Additional tags are written by Container.storeAdditional at a caller-chosen offset.
         */
        protected boolean isAdditional() {
            return false;
        }
    }

    /**
     * Static registry from tag id to factory, filled by Container's static initializer.
     * Registering the same id twice replaces the earlier factory.
     */
    private static class TagFactory {
        private static final HashMap<Integer, Factory> sFactories = new HashMap<>();

        public static void register(int tagId, Factory factory) {
            sFactories.put(tagId, factory);
        }

        /**
         * Returns a new tag for a known id. Returns null for an id that has no factory.
         */
        public static Tag createTag(int tagId) {
            Factory factory = sFactories.get(tagId);
            if (factory != null) {
                return factory.create();
            }
            return null;
        }
    }

    public static class FileCorruptedException extends Exception {
        public FileCorruptedException(){
            super();
        }
        public FileCorruptedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Marker interface with no methods.
     */
    public interface Externalizable {}

    /**
     * Creates a fresh tag instance for the registry.
     */
    public interface Factory {
        Tag create();
    }

    /**
     * Seek table tag. After the tag header comes a one-byte entry count, then nine bytes per entry
     * holding a tag id and an absolute position.
     */
    private static class MetaSeek extends Tag {
        @Override protected int getTegId() {return META_SEEK_TAG_ID;}
        @Override protected int getCurVersion() {return 1;}

        /**
         * 1 id byte + 8 position bytes per entry.
         */
        public final static int seekEntryByteSize = 9;
        /**
         * One position per tag id. A second put for the same id replaces the first.
         */
        public final HashMap<Integer, Long> seekEntries = new HashMap<>();

        @Override
        public int getSize() {
            // Example: three entries give 7 + 3 × 9 + 1 = 35 bytes.
            return super.getSize() + seekEntries.size() * seekEntryByteSize + 1;
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {

            final int length = 1;
            super.readExternal(in, offset);
            byte[] buffer = new byte[length];
            // The entry count is a single byte. A read that returns nothing marks the table as
            // corrupted.
            if(in.read(buffer) <= 0)
                throw new FileCorruptedException();
            int seekCount = buffer[0];

            if (seekCount > 0) {
                MetaSeekRec rec = new MetaSeekRec();
                buffer = new byte[rec.getSize()];
                for (int i = 0; i < seekCount; i++) {
                    int n = in.read(buffer);
                    if (n < buffer.length)
                        throw new FileCorruptedException();
                    // One record is reused across entries. Each load overwrites its fields before
                    // they are copied into the map.
                    rec.load(buffer);
                    seekEntries.put(rec.tagId, rec.tagPosition);
                }
            }
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            MetaSeekRec rec = new MetaSeekRec();
            byte[] buffer = new byte[1];
            // The count is written as one byte, before the entries.
            buffer[0] = (byte)seekEntries.size();
            out.write(buffer);
            // Entries are written in map order. The reader does not depend on that order, because
            // it keys each entry by its id.
            for (Map.Entry<Integer, Long> entry : seekEntries.entrySet()) {
                rec.tagId = entry.getKey();
                rec.tagPosition = entry.getValue();
                buffer = rec.store();
                out.write(buffer);
            }
        }
    }

    /**
     * Nine-byte seek entry: one-byte tag id and eight-byte absolute position.
     */
    private static class MetaSeekRec extends BinaryRecord {
        public int tagId;
        public long tagPosition;

        @Override
        public int getSize() {
            return 1 + 8;
        }

        @Override
        protected void read() {
            tagId = readRawU8();
            tagPosition = readRawLittleEndian64();
        }

        @Override
        protected void write() {
            writeRawU8(tagId);
            writeRawLittleEndian64(tagPosition);
        }
    }

    /**
     * Header tag whose payload is one 11-byte record of presence flags.
     */
    public static class DataPresence extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 4;
        @Override protected int getTegId() {return DATA_PRESENCE_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}

        public final DataPresenceRec mDataPresenceRec = new DataPresenceRec();

        private static class DataPresenceFactory implements Factory {
            @Override public Tag create() {return new DataPresence();}
        }

        @Override
        public int getSize() {
            return super.getSize() + mDataPresenceRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            // Reads the payload length declared in the file rather than the record's current size.
            // The record then loads only the bytes that actually arrived.
            byte[] buffer = readTagData(in, getReadDataSize());
            mDataPresenceRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            byte[] buffer = mDataPresenceRec.store();
            out.write(buffer);
        }
    }

    /**
     * Eleven presence flags, one byte each. The field order in read and write defines the on-disk
     * layout and must stay identical in both.
     */
    public static class DataPresenceRec extends BinaryRecord {
        public final static int SIZE = 11;

        public boolean mECGPresence;
        public boolean mBPPresence;
        public boolean mReSpPresence;
        public boolean mSpO2Presence;
        public boolean mAAPresence;
        public boolean mPMPresence;
        public boolean mElectrodesQualityPresence;
        public boolean mBatPresence;
        public boolean mDicPresence;
        public boolean mButtonPresence;
        public boolean mBikePresence;

        @Override
        public int getSize() {
            return 11;
        }

        @Override
        protected void read() {
            mECGPresence = readBoolean();
            mBPPresence = readBoolean();
            mReSpPresence = readBoolean();
            mSpO2Presence = readBoolean();
            mAAPresence = readBoolean();
            mPMPresence = readBoolean();
            mElectrodesQualityPresence = readBoolean();
            mBatPresence = readBoolean();
            mDicPresence = readBoolean();
            mButtonPresence = readBoolean();
            mBikePresence = readBoolean();
        }

        @Override
        protected void write() {
            writeBoolean(mECGPresence);
            writeBoolean(mBPPresence);
            writeBoolean(mReSpPresence);
            writeBoolean(mSpO2Presence);
            writeBoolean(mAAPresence);
            writeBoolean(mPMPresence);
            writeBoolean(mElectrodesQualityPresence);
            writeBoolean(mBatPresence);
            writeBoolean(mDicPresence);
            writeBoolean(mButtonPresence);
            writeBoolean(mBikePresence);
        }
    }

    /**
     * Header tag whose payload is one EcgInfoRec.
     */
    public static class EcgInfo extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 5;
        @Override protected int getTegId() {return ECG_INFO_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}

        public final EcgInfoRec mEcgInfoRec = new EcgInfoRec();

        private static class EcgInfoFactory implements Factory {
            @Override public Tag create() {return new EcgInfo();}
        }

        @Override
        public int getSize() {
            return super.getSize() + mEcgInfoRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = readTagData(in, getReadDataSize());
            mEcgInfoRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            byte[] buffer = mEcgInfoRec.store();
            out.write(buffer);
        }
    }

    /**
     * SIZE 119 = 2 sample rate + 1 + 1 + 4 + 4 + 80 amplification + 20 channel codes + 3 single
     * bytes + 4 filter status.
     */
    public static class EcgInfoRec extends BinaryRecord {
        public final static int SIZE = 119;

        public int mSampleRate;
        public int mChannelCount;
        public int mEncodingMethod;
        public long mUnitsPermVNumerator;
        public long mUnitsPermVDenominator;

        public final float[] mChannelAmplification = new float[20];     //float [ 4*20 byte]
        public final int[] mChannelCodes = new int[20];                 //uint8[20 byte ]

        public int mLeadSystem;
        public int mReconstructionMethod;
        public int mCableCode;
        public long mFilterStatus;
        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mSampleRate = readRawLittleEndian16();
            mChannelCount = readRawU8();
            mEncodingMethod = readRawU8();
            mUnitsPermVNumerator = readRawLittleEndian32();
            mUnitsPermVDenominator = readRawLittleEndian32();
            // Always reads all 20 amplification slots, whatever mChannelCount says.
            for (int i = 0; i < mChannelAmplification.length; i++) {
                mChannelAmplification[i] = readRawFloat();
            }
            for (int i = 0; i < mChannelCodes.length; i++) {
                mChannelCodes[i] = readRawU8();
            }
            mLeadSystem = readRawU8();
            mReconstructionMethod = readRawU8();
            mCableCode = readRawU8();
            // A 116-byte payload is the older layout, whose last field is a single signed byte
            // (115 + 1). Any other size reads four bytes. write always emits four bytes, so a
            // rewritten record grows to 119.
            mFilterStatus = getBufferSize() == 116 ? readRawS8() : readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mSampleRate);
            writeRawU8(mChannelCount);
            writeRawU8(mEncodingMethod);
            writeRawLittleEndian32(mUnitsPermVNumerator);
            writeRawLittleEndian32(mUnitsPermVDenominator);
            for(float amplification: mChannelAmplification) {
                writeRawFloat(amplification);
            }
            for(int channelCode: mChannelCodes) {
                writeRawU8(channelCode);
            }
            writeRawU8(mLeadSystem);
            writeRawU8(mReconstructionMethod);
            writeRawU8(mCableCode);
            writeRawLittleEndian32(mFilterStatus);
        }
    }
    /**
     * Header tag whose payload is one RecorderInfoRec.
     */
    public static class RecorderInfo extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 6;
        @Override protected int getTegId() {return RECORDER_INFO_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}

        public final RecorderInfoRec mRecorderInfoRec = new RecorderInfoRec();

        private static class RecorderInfoFactory implements Factory {
            @Override public Tag create() {return new RecorderInfo();}
        }

        @Override
        public int getSize() {
            return super.getSize() + mRecorderInfoRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);

            byte[] buffer = readTagData(in, getReadDataSize());
            mRecorderInfoRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            byte[] buffer = mRecorderInfoRec.store();
            out.write(buffer);
        }
    }

    /**
     * SIZE 172 = two 82-byte string fields + an 8-byte firmware version code.
     */
    public static class RecorderInfoRec extends BinaryRecord {
        public final static int SIZE = 172;

        public String mModel = "";
        public String mSerialNo = "";
        public long mRecorderFwVersionCode;

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mModel = readAnsiString(82);
            mSerialNo = readAnsiString(82);
            mRecorderFwVersionCode = readRawLittleEndian64();
        }


        @Override
        protected void write() {
            writeAnsiString(mModel, 82);
            writeAnsiString(mSerialNo, 82);
            writeRawLittleEndian64(mRecorderFwVersionCode);
        }
    }
    /**
     * Header tag whose payload is one ExtendedInfoRec.
     */
    public static class ExtendedInfo extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 7;
        @Override protected int getTegId() {return EXTENDED_INFO_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}

        public final ExtendedInfoRec mExtendedInfoRec = new ExtendedInfoRec();

        private static class ExtendedInfoFactory implements Factory {
            @Override public Tag create() {return new ExtendedInfo();}
        }

        @Override
        public int getSize() {
            return super.getSize() + mExtendedInfoRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = readTagData(in, getReadDataSize());
            mExtendedInfoRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);

            byte[] buffer = mExtendedInfoRec.store();
            out.write(buffer);
        }
    }

    /**
     * Fixed-size record. getSize reports SIZE regardless of the string contents, so the string
     * field lengths given to read and write must not change without updating SIZE.
     */
    public static class ExtendedInfoRec extends BinaryRecord {
        public final static int SIZE = 878;

        public Date mRecordDateTime = new Date();

        public String mComment = "";
        public long mRecordId;
        public int mStopStatus;
        public int mSpecifiedDuration;
        public int mRecordPriority;
        public String mSenderAddress = "";

        public SimpleLocationInfo mLocationInfo = new SimpleLocationInfo();
        public int mStartStatus;
        public int mFlip;

        public ExtendedInfoRec(){}

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mRecordDateTime = readDateTimeMs();

            mComment = readUTFString(256);

            mRecordId = readRawLittleEndian64();
            mStopStatus = readRawU8();
            // The 32-bit field is cast to int, so values of 2^31 and above read as negative.
            mSpecifiedDuration = (int)readRawLittleEndian32();
            mRecordPriority = readRawU8();

            mSenderAddress = readUTFString(160);

            // The location is stored as two doubles and a float accuracy, written back in the same
            // order.
            mLocationInfo.setLatitude(readRawDouble());
            mLocationInfo.setLongitude(readRawDouble());
            mLocationInfo.setAccuracy(readRawFloat());
            mStartStatus = readRawU8();
            mFlip = readRawLittleEndian16();
        }


        @Override
        protected void write() {
            writeDateTimeMs(mRecordDateTime);
            writeUTFString(mComment, 256);
            writeRawLittleEndian64(mRecordId);
            writeRawU8(mStopStatus);
            writeRawLittleEndian32(mSpecifiedDuration);
            writeRawU8(mRecordPriority);
            writeUTFString(mSenderAddress, 160);
            writeRawDouble(mLocationInfo.getLatitude());
            writeRawDouble(mLocationInfo.getLongitude());
            writeRawFloat(mLocationInfo.getAccuracy());
            writeRawU8(mStartStatus);
            writeRawLittleEndian16(mFlip);
        }
    }

    /**
     * Header tag whose payload is one PatientInfoRec.
     */
    public static class PatientInfo extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 8;
        @Override protected int getTegId() {return PATIENT_INFO_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}

        private static class PatientInfoFactory implements Factory {
            @Override public Tag create() {return new PatientInfo();}
        }

        public final PatientInfoRec mPatientInfoRec = new PatientInfoRec();

        @Override
        public int getSize() {
            return super.getSize() + mPatientInfoRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = readTagData(in, getReadDataSize());
            mPatientInfoRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);

            byte[] buffer = mPatientInfoRec.store();
            out.write(buffer);
        }
    }

    /**
     * Fixed-size record of patient and organization fields. Each string has a fixed field length
     * given as the second argument, and getSize always reports SIZE, so those lengths and SIZE
     * must be changed together.
     */
    public static class PatientInfoRec extends BinaryRecord {
        public final static int SIZE = 3653;

        public String mName = "";
        public Date mBirthDate = new Date();
        public int mGender;
        public int mHeight;
        public int mWeight;
        public String mNote = "";

        public String mIdCode = "";
        public String mAddress = "";
        public String mPhone = "";
        public String mDoctor = "";
        public String mOrganization = "";
        public String mOrganizationAddress = "";
        public String mOrganizationPhone = "";
        public String mExtra = "";
        public String mEmail = "";
        public String mOrganizationEmail = "";

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mName = readUTFString(160);
            mBirthDate = readDate();
            mGender = readRawU8();
            mHeight = readRawLittleEndian16();
            mWeight = readRawLittleEndian16();
            mNote = readUTFString(512);

            mIdCode = readUTFString(50);
            mAddress = readUTFString(160);
            mPhone = readUTFString(30);
            mDoctor = readUTFString(80);
            mOrganization = readUTFString(160);
            mOrganizationAddress = readUTFString(160);
            mOrganizationPhone = readUTFString(30);
            mExtra = readUTFString(160);
            mEmail = readUTFString(160);
            mOrganizationEmail = readUTFString(160);
        }

        @Override
        protected void write() {
            writeUTFString(mName, 160);
            writeDate(mBirthDate);
            writeRawU8(mGender);
            writeRawLittleEndian16(mHeight);
            writeRawLittleEndian16(mWeight);
            writeUTFString(mNote, 512);

            writeUTFString(mIdCode, 50);
            writeUTFString(mAddress, 160);
            writeUTFString(mPhone, 30);
            writeUTFString(mDoctor, 80);
            writeUTFString(mOrganization, 160);
            writeUTFString(mOrganizationAddress, 160);
            writeUTFString(mOrganizationPhone, 30);
            writeUTFString(mExtra, 160);
            writeUTFString(mEmail, 160);
            writeUTFString(mOrganizationEmail, 160);
        }
    }
    /**
     * Header tag whose payload is one BikeInfoRec, whose size varies with its string and pressure
     * list.
     */
    public static class BikeInfo extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 9;
        @Override protected int getTegId() {return BIKE_INFO_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}

        private static class BikeInfoFactory implements Factory {
            @Override public Tag create() {return new BikeInfo();}
        }

        public final BikeInfoRec mBikeInfoRec = new BikeInfoRec();

        @Override
        public int getSize() {
            return super.getSize() + mBikeInfoRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = readTagData(in, getReadDataSize());
            mBikeInfoRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);

            byte[] buffer = mBikeInfoRec.store();
            out.write(buffer);
        }
    }

    /**
     * SIZE counts only the fixed fields: 2 + 2 + 1 = 5.
     */
    public static class BikeInfoRec extends BinaryRecord {
        public final static int SIZE = 5;

        public int mSubmaxPulse;
        public int mInitPulse;
        public int mProtocolKind;
        public String mProtocolString = "";
        public BikeBpArray mBpArrayRec = new BikeBpArray();

        @Override
        public int getSize() {
            // The unbounded protocol string costs two bytes per character plus two, the same
            // accounting the Gpimx records use. Example: "ABC" with two pressure entries gives 5 +
            // 6 + 2 + (2 + 2 × 5) = 25.
            return SIZE + mProtocolString.length() * 2 + 2 + mBpArrayRec.getSize();
        }

        @Override
        protected void read() {
            mSubmaxPulse = readRawLittleEndian16();
            mInitPulse = readRawLittleEndian16();
            mProtocolKind = readRawU8();
            mProtocolString = readUTFString();
            // The nested array record follows the string directly in the same buffer.
            readRecord(mBpArrayRec);
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mSubmaxPulse);
            writeRawLittleEndian16(mInitPulse);
            writeRawU8(mProtocolKind);
            writeUTFString(mProtocolString);
            writeRecord(mBpArrayRec);
        }
    }

    /**
     * A 16-bit count followed by that many five-byte pressure records.
     */
    public static class BikeBpArray extends BinaryRecord {
        public final static int SIZE = 2;

        public List<BikeBpRec> mBikeBpList = new ArrayList<>();

        @Override
        public int getSize() {
            return SIZE + mBikeBpList.size() * BikeBpRec.SIZE;
        }

        @Override
        protected void read() {
            // read appends without clearing the list. Loading into an instance that already holds
            // entries keeps the old entries ahead of the new ones.
            int count = readRawLittleEndian16();
            for(int i=0; i<count; ++i) {
                BikeBpRec rec = new BikeBpRec();
                readRecord(rec);
                mBikeBpList.add(rec);
            }
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mBikeBpList.size());
            for(BikeBpRec rec:mBikeBpList) {
                writeRecord(rec);
            }
        }
    }

    /**
     * 2-byte time followed by systolic, diastolic and mean pressures, one byte each.
     */
    public static class BikeBpRec extends BinaryRecord {
        public final static int SIZE = 5;

        public int mTime;
        public int mSys;
        public int mDias;
        public int mMean;

        public BikeBpRec(){}

        public BikeBpRec(int time, int sys, int dias, int mean) {
            mTime = time;
            mSys = sys;
            mDias = dias;
            mMean = mean;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mTime = readRawLittleEndian16();
            mSys = readRawU8();
            mDias = readRawU8();
            mMean = readRawU8();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mTime);
            writeRawU8(mSys);
            writeRawU8(mDias);
            writeRawU8(mMean);
        }
    }

    /**
     * Six-byte beat record: a 32-bit time and a 16-bit heart rate.
     */
    public static class BeatRec extends BinaryRecord {
        public final static int SIZE = 6;

        public int mTime;
        public int mHr;

        public BeatRec(){}

        public BeatRec(int time, int hr) {
            mTime = time;
            mHr = hr;
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mTime = (int)readRawLittleEndian32();
            mHr = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawLittleEndian32(mTime);
            writeRawLittleEndian16(mHr);
        }
    }

    /**
     * Cue table for a single data type. Each cue gives a time range and the absolute position of a
     * data block. It is neither a header tag nor registered with the factory, so it is written
     * only as part of CueingData.
     */
    public static class Cues extends Tag {
        private static final int CUR_VERSION = 1;
        public static final int TAG_ID = 38;
        @Override protected int getTegId() {return CUES_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}
        @Override protected boolean isHeader() {return false;}

        /**
         * rank runs a binary search, so this list must be sorted by mCueTime with non-overlapping
         * ranges. addCue appends in call order, which makes callers responsible for adding cues in
         * time order.
         */
        private final ArrayList<CuePoint> mCuesList = new ArrayList<>();
        private final CuesHeaderRec mCuesHeaderRec = new CuesHeaderRec();
        /**
         * One record instance is reused to encode and decode every cue point.
         */
        private final CuePointRec mCuePointRec = new CuePointRec();

        public int getDataType() {
            return mCuesHeaderRec.dataType;
        }

        /**
         * Six-byte table header: a data offset byte, a data type byte and a 32-bit cue count.
         */
        private static class CuesHeaderRec extends BinaryRecord {
            public int dataOffset;
            public int dataType;
            public long cueCount;

            public CuesHeaderRec() {
            }

            @Override
            public int getSize() {
                return 1 + 1 + 4;
            }

            @Override
            protected void read() {
                dataOffset = readRawU8();
                dataType = readRawU8();
                cueCount = readRawLittleEndian32();
            }

            @Override
            protected void write() {
                writeRawU8(dataOffset);
                writeRawU8(dataType);
                writeRawLittleEndian32(cueCount);
            }
        }

        /**
         * Sixteen bytes per cue: 4-byte time, 4-byte length and 8-byte position. mDataType and
         * mCueDataSize are not stored.
         */
        private static class CuePointRec extends BinaryRecord {
            public long cueTime;
            public long cueTimeLength;
            public long cuePosition;

            @Override
            public int getSize() {
                return 4 + 4 + 8;
            }

            @Override
            protected void read() {
                cueTime = readRawLittleEndian32();
                cueTimeLength = readRawLittleEndian32();
                cuePosition = readRawLittleEndian64();
            }

            @Override
            protected void write() {
                writeRawLittleEndian32(cueTime);
                writeRawLittleEndian32(cueTimeLength);
                writeRawLittleEndian64(cuePosition);
            }
        }

        public Cues() {
            super();
        }

        public Cues(int dataType) {
            super();
            mCuesHeaderRec.dataType = dataType;
        }

        /**
         * Accepts only cues of this table's data type. A cue of another type is dropped, and false
         * is returned.
         */
        public boolean addCue(CuePoint cue) {
            if (cue.mDataType == mCuesHeaderRec.dataType)
                return mCuesList.add(cue);
            return false;
        }

        public void setDataType(int dataType) {
            mCuesHeaderRec.dataType = dataType;
        }

        /**
         * In-memory cue. After Cues.readExternal only time, length and position are filled.
         * MultiDataBlockHeader also sets the type and data size.
         */
        public static class CuePoint {
            public int mCueTime;
            public int mCueTimeLength;
            public long mCuePosition;
            public int mCueDataSize;
            public int mDataType;

            public int cueFinishTimeCount(){
                // The end is inclusive in rank. A cue at 100 with length 50 covers 100 through
                // 150.
                return mCueTime + mCueTimeLength;
            }
        }

        public ArrayList<CuePoint> getCuesList() {
            return mCuesList;
        }

        /**
         * Returns null when no cue range contains the time.
         */
        public CuePoint findCuePointByTime(int timeCount) {
            int i = rank(timeCount);
            return i >= 0 ? mCuesList.get(i) : null;
        }

        public int rank(int timeCount) {
            // An empty list gives max = −1, so the search returns −1 at once.
            return rank(timeCount, 0, mCuesList.size() - 1);
        }

        // binary search for the cue whose time range contains timeCount
        private int rank(int timeCount, int min, int max) {
            // Example: cues [0..100] and [100..200] with timeCount 100. The first probe takes mid
            // 0, finds 100 within 0..100 and returns 0. A shared boundary goes to whichever cue
            // the search reaches first.
            if (min > max)
                return -1;
            int mid = min + (max - min) / 2;
            CuePoint cuePoint = mCuesList.get(mid);
            if (timeCount < cuePoint.mCueTime) {
                return rank(timeCount, min, mid - 1);
            } else if (timeCount > cuePoint.cueFinishTimeCount()) {
                return rank(timeCount, mid + 1, max);
            }
            else {
                return mid;
            }
        }

        @Override
        public int getSize() {
            // Example: three cues give 7 + 6 + 3 × 16 = 61 bytes, since 16 is the CuePointRec
            // size.
            return super.getSize() + mCuesHeaderRec.getSize() + mCuesList.size() * 16;
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = new byte[mCuesHeaderRec.getSize()];
            int n = in.read(buffer);
            if(n < buffer.length)
                throw new FileCorruptedException();

            // The count comes from the file as an unsigned 32-bit value, and one 16-byte record is
            // read for each cue.
            mCuesHeaderRec.load(buffer);
            buffer = new byte[mCuePointRec.getSize()];
            // Clears the list so that reloading replaces cues instead of appending them.
            mCuesList.clear();
            for (int i = 0; i < mCuesHeaderRec.cueCount; i++) {
                n = in.read(buffer);
                // A short read of any cue record rejects the whole table.
                if(n < buffer.length)
                    throw new FileCorruptedException();
                mCuePointRec.load(buffer);
                CuePoint cuePoint = new CuePoint();
                // Time and length are narrowed to int. Values of 2^31 and above become negative.
                cuePoint.mCueTime = (int)mCuePointRec.cueTime;
                cuePoint.mCueTimeLength = (int)mCuePointRec.cueTimeLength;
                cuePoint.mCuePosition = mCuePointRec.cuePosition;
                mCuesList.add(cuePoint);
            }
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            // The count and data offset are refreshed on every write. The offset is 7 + 6 = 13,
            // where the first cue record starts within the tag.
            mCuesHeaderRec.cueCount = mCuesList.size();
            mCuesHeaderRec.dataOffset = super.getSize() + mCuesHeaderRec.getSize();
            byte[] buffer = mCuesHeaderRec.store();
            out.write(buffer);
            for (CuePoint cuePoint : mCuesList) {
                mCuePointRec.cueTime = cuePoint.mCueTime;
                mCuePointRec.cueTimeLength = cuePoint.mCueTimeLength;
                mCuePointRec.cuePosition = cuePoint.mCuePosition;
                buffer = mCuePointRec.store();
                out.write(buffer);
            }
        }
   }

    /**
     * Two-byte record id written at the start of every data page, right after the tag header.
     */
    public static class MultiDataBlockHeaderRec extends BinaryRecord {
        public final static int SIZE = 2;

        public int mRecId;

        public MultiDataBlockHeaderRec(){}

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        protected void read() {
            mRecId = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(mRecId);
        }
    }

    /**
     * Seven-byte header before each data block: 1 type byte + 4 time bytes + 2 size bytes. The
     * data length is therefore limited to what 16 bits hold.
     */
    public static class DataBlockHeaderRec extends BinaryRecord {
        public final static int SIZE = 7;

        public int mDataType;
        public long mBlockTime;
        public int mDataSize;

        public DataBlockHeaderRec(){}

        @Override
        public int getSize() {
            return 1 + 4 + 2;
        }

        @Override
        protected void read() {
            mDataType = readRawU8();
            mBlockTime = readRawLittleEndian32();
            mDataSize = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawU8(mDataType);
            writeRawLittleEndian32(mBlockTime);
            writeRawLittleEndian16(mDataSize);
        }
    }

    /**
     * Called once per data block while a page is read, with the stream positioned at the block's
     * data. The implementation must consume exactly dataLength bytes, because the next block
     * header is read straight from the stream afterwards.
     */
    public interface DataReadListener {
        void onDataRead(InputStream in, long offset, int dataLength, int dataType, Cues.CuePoint cuePoint) throws IOException;
    }

    /**
     * Fixed-size page of data blocks. Each page has a tag header, a two-byte record id, and then
     * repeated block headers each followed by data, zero-padded to the page size. Writing records
     * a cue point for each block, and reading records one for each block found.
     */
    public static class MultiDataBlockHeader extends Tag {
        private static final int CUR_VERSION = 1;
        public static final int TAG_ID = 33;
        private static final String TAG = MultiDataBlockHeader.class.getSimpleName();
        private final MultiDataBlockHeaderRec mMultiDataBlockHeaderRec = new MultiDataBlockHeaderRec();
        /**
         * Cue points gathered by both readExternal and writeExternal. Only clear empties them, so
         * reusing an instance without clear accumulates cues.
         */
        private final ArrayList<Cues.CuePoint> mCuesList = new ArrayList<>();

        /**
         * Static and shared by all pages. Each instance copies it into mSize when constructed, so
         * a change affects only pages created afterwards.
         */
        public static int CAPACITY     = BLOCK_CAPACITY;
        @Override protected int getTegId() {return MULTI_DATA_BLOCK_HEADER_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}
        @Override protected boolean isHeader() {return false;}

        /**
         * Queued block awaiting write. The array is held by reference as given.
         */
        public static class Data {
            public final int mDataId;
            public final byte[] mData;
            public final int mDataTime;
            public final int mDataTimeLength;

            public Data(int dataId, byte[] data, int dataTime, int dataTimeLength) {
                mDataId = dataId;
                mData = data;
                mDataTime = dataTime;
                mDataTimeLength = dataTimeLength;
            }
        }

        private final Queue<Data> mDataQueue = new LinkedList<>();
        private final DataBlockHeaderRec mDataHeaderRec = new DataBlockHeaderRec();
        /**
         * Page size stamped into the tag header and used for padding. readExternal replaces it
         * with the size found in the file.
         */
        private int mSize = CAPACITY;
        private DataReadListener mDataReadListener;

        @Override
        public int getSize() {
            return mSize;
        }

        public MultiDataBlockHeader() {
            super();
        }

        /**
         * Example: two queued blocks of 100 and 200 bytes give (7 + 100) + (7 + 200) = 314.
         */
        private int getDataSize() {
            int dataSize = 0;
            for(Data data: mDataQueue) {
                dataSize += mDataHeaderRec.getSize() + data.mData.length;
            }
            return dataSize;
        }

        /**
         * Only queues the block and checks no space. Callers should compare the data length with
         * getAvailable first, because writeExternal pads a short page but never trims a full one.
         */
        public void addData(int dataId, int dataTime, int dataTimeLength, byte[] data, int chXunits, int nFlt) {
            mDataQueue.add(new Data(dataId, data, dataTime, dataTimeLength));
        }

        public Data pollData() {
            return mDataQueue.poll();
        }

        /**
         * Payload space left for one more block after its own seven-byte header. Example with a
         * 10240-byte page: empty gives 10240 − 7 − 2 − 0 − 7 = 10224, and after queuing a
         * 1000-byte block it gives 10224 − 1007 = 9217.
         */
        public int getAvailable() {
            return getSize() - getTagHeaderSize() - mMultiDataBlockHeaderRec.getSize() - getDataSize() - mDataHeaderRec.getSize();
        }

        /**
         * Resets both the pending data and the gathered cues so the instance can build the next
         * page.
         */
        public void clear() {
            mDataQueue.clear();
            mCuesList.clear();
        }

        public ArrayList<Cues.CuePoint> getCueList() {
            return mCuesList;
        }

        public int getRecId() {
            return mMultiDataBlockHeaderRec.mRecId;
        }

        public void setRecId(int recId) {
            if (mMultiDataBlockHeaderRec.mRecId != recId)
                mMultiDataBlockHeaderRec.mRecId = recId;
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            // pageOffset counts bytes from the tag's start, beginning just past the seven-byte tag
            // header.
            int pageOffset = getTagHeaderSize();
            // The page size is taken from the file, replacing CAPACITY.
            mSize = pageOffset + getReadDataSize();

            byte[] buffer = new byte[mMultiDataBlockHeaderRec.getSize()];
            // Advances by the bytes actually read for the record id.
            pageOffset += in.read(buffer);
            mMultiDataBlockHeaderRec.load(buffer);

            buffer = new byte[mDataHeaderRec.getSize()];
            // Total tag length. A block whose data would run past it ends the scan.
            int readSize = getTagHeaderSize() + getReadDataSize();

            while (pageOffset < getReadDataSize()) {
                int n = in.read(buffer);
                mDataHeaderRec.load(buffer, 0, n);
                // writeExternal pads with zero bytes, so a zero type byte marks the end of the
                // used part of the page.
                if (mDataHeaderRec.mDataType == 0 || mDataHeaderRec.mDataType == 0xFF)
                    break;
                    Cues.CuePoint cuePoint = new Cues.CuePoint();
                    // The cue points at the block header's absolute position, matching what
                    // writeExternal records.
                    cuePoint.mCuePosition = pageOffset + offset;
                    cuePoint.mDataType = mDataHeaderRec.mDataType;
                    cuePoint.mCueTime = (int) mDataHeaderRec.mBlockTime;
                    cuePoint.mCueDataSize = mDataHeaderRec.mDataSize;

                    pageOffset += n;
                    mCuesList.add(cuePoint);
                int dataSize = mDataHeaderRec.mDataSize;
                    // Data that claims more bytes than remain in the tag stops the scan after
                    // logging. The cue for that block has already been added.
                    if (dataSize > (readSize - pageOffset)) {
                        Log.e(TAG, "mDataHeaderRec.mDataSize " + mDataHeaderRec.mDataSize);
                        break;
                    }
                    // The listener receives the absolute offset of the block's data, just past its
                    // header.
                    if(mDataReadListener != null)
                        mDataReadListener.onDataRead(in, offset + pageOffset, dataSize, mDataHeaderRec.mDataType, cuePoint);
                    else {
                        // Without a listener the data is skipped. A short skip throws instead of
                        // misreading the next header.
                        n = (int) in.skip(dataSize);
                        if(n != dataSize)
                            throw new IOException("n != skip " + dataSize + " " + mDataHeaderRec.mDataSize);
                    }
                    pageOffset += dataSize;
            }
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            // Tracks bytes written from the tag's start. This gives each block its absolute
            // position and shows how much padding is needed.
            int pageOffset = getTagHeaderSize();
            byte[] buffer = mMultiDataBlockHeaderRec.store();
            pageOffset += buffer.length;
            out.write(buffer);
            for(Data data: mDataQueue) {
                Cues.CuePoint cuePoint = new Cues.CuePoint();
                // Absolute offset of this block's header, taken before the header is written.
                cuePoint.mCuePosition = offset + pageOffset;
                cuePoint.mDataType = data.mDataId;
                cuePoint.mCueTime = data.mDataTime;
                cuePoint.mCueTimeLength = data.mDataTimeLength;
                mCuesList.add(cuePoint);

                mDataHeaderRec.mDataType = data.mDataId;
                mDataHeaderRec.mBlockTime = data.mDataTime;
                mDataHeaderRec.mDataSize = data.mData.length;

                buffer = mDataHeaderRec.store();
                pageOffset += buffer.length;
                out.write(buffer);

                out.write(data.mData);
                pageOffset += data.mData.length;
            }

            // pad the block up to its full size
            if(pageOffset < getSize()) {
                // Zero bytes fill the rest of the page, so a reader stops at the first zero type
                // byte.
                buffer = new byte[getSize() - pageOffset];
                out.write(buffer);
            }
        }

        /**
         * Changes the shared static capacity for pages created later. This instance's mSize stays
         * as it is.
         */
        public void setCapacity(int maxBlockCapacity) {
            MultiDataBlockHeader.CAPACITY = maxBlockCapacity;
        }

        public void setDataReadListener(DataReadListener dataReadListener) {
            mDataReadListener = dataReadListener;
        }
    }

    /**
     * A 32-bit character count followed by the conclusion text, stored at two bytes per character.
     */
    public static class AdditionalInfoRec extends BinaryRecord {
        public String mConclusion = "";

        @Override
        public int getSize() {
            // Example: "OK" gives 4 + 2 × 2 = 8 bytes.
            return 4 + mConclusion.length() * 2;
        }

        @Override
        protected void read() {
            // The stored count sets the field length passed when reading the string.
            mConclusion = readUTFString((int)readRawLittleEndian32());
        }

        @Override
        protected void write() {
            writeRawLittleEndian32(mConclusion.length());
            writeUTFString(mConclusion, mConclusion.length());
        }
    }

    /**
     * Tag written only by Container.storeAdditional, since it is additional and not a header tag.
     * Its payload is one AdditionalInfoRec.
     */
    public static class AdditionalInfo extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 48;
        @Override protected int getTegId() {return TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}
        @Override protected boolean isHeader() {return false;}
        @Override protected boolean isAdditional() {return true;}

        public final AdditionalInfoRec mAdditionalInfoRec = new AdditionalInfoRec();

        private static class AdditionalInfoFactory implements Factory {
            @Override public Tag create() {return new AdditionalInfo();}
        }

        @Override
        public int getSize() {
            return super.getSize() + mAdditionalInfoRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = readTagData(in, getReadDataSize());
            mAdditionalInfoRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);

            byte[] buffer = mAdditionalInfoRec.store();
            out.write(buffer);
        }
    }
    /**
     * Seven power records of 12 bytes each, 84 bytes in all. read and write use the same field
     * order.
     */
    public static class FrequencyRec extends BinaryRecord {

        public PowerRec total = new PowerRec();
        public PowerRec vlf = new PowerRec();
        public PowerRec lf = new PowerRec();
        public PowerRec hf = new PowerRec();
        public PowerRec lfhf = new PowerRec();
        public PowerRec vlfhf = new PowerRec();
        public PowerRec ic = new PowerRec();

        @Override
        protected void read() {
            readRecord(total);
            readRecord(vlf);
            readRecord(lf);
            readRecord(hf);
            readRecord(lfhf);
            readRecord(vlfhf);
            readRecord(ic);
        }

        @Override
        protected void write() {
            writeRecord(total);
            writeRecord(vlf);
            writeRecord(lf);
            writeRecord(hf);
            writeRecord(lfhf);
            writeRecord(vlfhf);
            writeRecord(ic);
        }

        @Override
        public int getSize() {
            return total.getSize() + vlf.getSize() + lf.getSize() + hf.getSize() + lfhf.getSize() + vlfhf.getSize() + ic.getSize();
        }
    }

    public static class PowerRec extends BinaryRecord {

        public Float powerMs;
        public Float powerPercent;
        public Float powerNu;

        // NaN in the record stands for a missing value
        @Override
        protected void read() {
            // Each of the three values is read as a float, and NaN becomes null.
            float readFloat = readRawFloat();
            powerMs = Float.isNaN(readFloat) ? null : readFloat;
            readFloat = readRawFloat();
            powerPercent = Float.isNaN(readFloat)? null : readFloat;
            readFloat = readRawFloat();
            powerNu = Float.isNaN(readFloat) ? null : readFloat;
        }

        @Override
        protected void write() {
            // A null value is written as NaN, so it reads back as null.
            writeRawFloat(powerMs == null ? Float.NaN : powerMs);
            writeRawFloat(powerPercent == null ? Float.NaN : powerPercent);
            writeRawFloat(powerNu == null ? Float.NaN : powerNu);
        }

        @Override
        public int getSize() {
            return 12;
        }
    }

    /**
     * A 16-bit code, an unbounded section string, and a 16-bit abnormality value.
     */
    public static class GpimxSyndromicCodeRec extends BinaryRecord {

        public int code;
        public String section;
        public int abnormality;

        @Override
        protected void read() {
            code = readRawLittleEndian16();
            section = readUTFString();
            abnormality = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(code);
            writeUTFString(section);
            writeRawLittleEndian16(abnormality);
        }

        @Override
        public int getSize() {
            // Example: section "ST" gives 4 + (2 + 1) × 2 = 10. The "+ 1" counts two more bytes
            // per string.
            return 4 + (section.length() + 1) * 2;
        }
    }

    public static class GpimxMinnesotaCodeRec extends BinaryRecord {

        public int codeId;
        public String code = "";
        public String section = "";
        public String site = "";
        public int abnormality;

        @Override
        protected void read() {
            codeId = readRawLittleEndian16();
            code = readUTFString();
            section = readUTFString();
            site = readUTFString();
            abnormality = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(codeId);
            writeUTFString(code);
            writeUTFString(section);
            writeUTFString(site);
            writeRawLittleEndian16(abnormality);
        }

        @Override
        public int getSize() {
            // A null string counts as empty here. Example: code "1-1" with empty section and site
            // gives 4 + (3 + 1 + 0 + 1 + 0 + 1) × 2 = 16.
            return 4 + ((code == null ? 0 : code.length()) + 1 + (section == null ? 0 : section.length()) + 1 + (site == null ? 0 : site.length()) + 1) * 2;
        }
    }

    public static class GpimxSeattleCodeRec extends BinaryRecord {

        public int codeId;
        public String code = "";
        public String name = "";
        public int abnormality;

        @Override
        protected void read() {
            codeId = readRawLittleEndian16();
            code = readUTFString();
            name = readUTFString();
            abnormality = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(codeId);
            writeUTFString(code);
            writeUTFString(name);
            writeRawLittleEndian16(abnormality);
        }

        @Override
        public int getSize() {
            // Example: code "A" and name "BC" give 4 + (1 + 1 + 2 + 1) × 2 = 14.
            return 4 + (code.length() + 1 + name.length() + 1) * 2;
        }
    }

    /**
     * One lead's samples. The 16-bit sample count comes before the 32-bit values, and a NaN
     * quality index stands for a missing value.
     */
    public static class SignalRec extends BinaryRecord {

        public int leadCode;
        public float sampleRate;
        public String units = "";
        public String lead = "";
        public int[] data = new int[0];
        public Float signalQualityIndex;

        @Override
        protected void read() {
            leadCode = readRawLittleEndian16();
            sampleRate = readRawFloat();
            units = readUTFString();
            lead = readUTFString();
            // The sample count is read first and sets how many 32-bit values follow.
            data = readLittleEndians32(readRawLittleEndian16());
            float readFloat = readRawFloat();
            signalQualityIndex = Float.isNaN(readFloat) ? null : readFloat;
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(leadCode);
            writeRawFloat(sampleRate);
            writeUTFString(units);
            writeUTFString(lead);
            // The count is written in 16 bits.
            int length = data.length;
            writeRawLittleEndian16(length);
            writeLittleEndians32(data, length);
            writeRawFloat(signalQualityIndex == null ? Float.NaN : signalQualityIndex);
        }

        @Override
        public int getSize() {
            return 8 + 2 + units.length() * 2 + lead.length() * 2 + 2 + data.length * 4 + 4;
        }
    }

    /**
     * Thirteen four-byte fields, 52 bytes in all: eleven integers and two floats. A NaN float
     * means missing.
     */
    public static class HrvParametersRec extends BinaryRecord {

        public int averageMrr;
        public int modeNn;
        public int sdnn;
        public int sdarr;
        public Float cv;
        public int averageHr;
        public int minHr;
        public int maxHr;
        public int sdsd;
        public int rmssd;
        public Float pnn50;
        public int iars;
        public int stressIndex;

        @Override
        protected void read() {
            // The 32-bit fields are cast to int, so values of 2^31 and above become negative.
            averageMrr = (int)readRawLittleEndian32();
            modeNn = (int)readRawLittleEndian32();
            sdnn = (int)readRawLittleEndian32();
            sdarr = (int)readRawLittleEndian32();
            float readFloat = readRawFloat();
            cv = Float.isNaN(readFloat) ? null : readFloat;
            averageHr = (int)readRawLittleEndian32();
            minHr = (int)readRawLittleEndian32();
            maxHr = (int)readRawLittleEndian32();
            sdsd = (int)readRawLittleEndian32();
            rmssd = (int)readRawLittleEndian32();
            readFloat = readRawFloat();
            pnn50 = Float.isNaN(readFloat) ? null : readFloat;
            iars = (int)readRawLittleEndian32();
            stressIndex = (int)readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawLittleEndian32(averageMrr);
            writeRawLittleEndian32(modeNn);
            writeRawLittleEndian32(sdnn);
            writeRawLittleEndian32(sdarr);
            writeRawFloat(cv == null ? Float.NaN : cv);
            writeRawLittleEndian32(averageHr);
            writeRawLittleEndian32(minHr);
            writeRawLittleEndian32(maxHr);
            writeRawLittleEndian32(sdsd);
            writeRawLittleEndian32(rmssd);
            writeRawFloat(pnn50 == null ? Float.NaN : pnn50);
            writeRawLittleEndian32(iars);
            writeRawLittleEndian32(stressIndex);
        }

        @Override
        public int getSize() {
            return 4 * 11 + 4 * 2;
        }
    }

    /**
     * Ten 16-bit scores, 20 bytes in all. The on-disk order differs from the field declaration
     * order, with arrhythmia third, energy fourth and heartRisk seventh. read and write must keep
     * the same order.
     */
    public static class SummaryRec extends BinaryRecord {

        public int overall;
        public int emotional;
        public int energy;
        public int arrhythmia;
        public int heartRisk;
        public int stamina;
        public int myocardium;
        public int ageFrom;
        public int ageTo;
        public int stress;

        @Override
        protected void read() {
            overall = readRawLittleEndian16();
            emotional = readRawLittleEndian16();
            arrhythmia = readRawLittleEndian16();
            energy = readRawLittleEndian16();
            stamina = readRawLittleEndian16();
            myocardium = readRawLittleEndian16();
            heartRisk = readRawLittleEndian16();
            ageFrom = readRawLittleEndian16();
            ageTo = readRawLittleEndian16();
            stress = readRawLittleEndian16();
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(overall);
            writeRawLittleEndian16(emotional);
            writeRawLittleEndian16(arrhythmia);
            writeRawLittleEndian16(energy);
            writeRawLittleEndian16(stamina);
            writeRawLittleEndian16(myocardium);
            writeRawLittleEndian16(heartRisk);
            writeRawLittleEndian16(ageFrom);
            writeRawLittleEndian16(ageTo);
            writeRawLittleEndian16(stress);
        }

        @Override
        public int getSize() {
            return 10 * 2;
        }
    }

    /**
     * 22 bytes for a ten-character lead name at two bytes per character plus a 2-byte lead code,
     * then ten 32-bit amplitudes, 62 bytes in all.
     */
    public static class EcgAmpParametersRec extends BinaryRecord {

        public String lead;
        public int leadCode;
        public int p;
        public int q;
        public int r;
        public int s;
        public int t;
        public int j;
        public int j20;
        public int j40;
        public int j60;
        public int j80;

        @Override
        protected void read() {
            lead = readUTFString(10);
            leadCode = readRawLittleEndian16();
            p = (int)readRawLittleEndian32();
            q = (int)readRawLittleEndian32();
            r = (int)readRawLittleEndian32();
            s = (int)readRawLittleEndian32();
            t = (int)readRawLittleEndian32();
            j = (int)readRawLittleEndian32();
            j20 = (int)readRawLittleEndian32();
            j40 = (int)readRawLittleEndian32();
            j60 = (int)readRawLittleEndian32();
            j80 = (int)readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeUTFString(lead, 10);
            writeRawLittleEndian16(leadCode);
            writeRawLittleEndian32(p);
            writeRawLittleEndian32(q);
            writeRawLittleEndian32(r);
            writeRawLittleEndian32(s);
            writeRawLittleEndian32(t);
            writeRawLittleEndian32(j);
            writeRawLittleEndian32(j20);
            writeRawLittleEndian32(j40);
            writeRawLittleEndian32(j60);
            writeRawLittleEndian32(j80);
        }

        @Override
        public int getSize() {
            return 22 + 4 * 10;
        }
    }

    /**
     * Eight 32-bit interval values, 32 bytes in all.
     */
    public static class EcgTimeParametersRec extends BinaryRecord {

        public int qrsWidth;
        public int axisAngle;
        public int pp;
        public int pq;
        public int pr;
        public int qt;
        public int qtc;
        public int qtcf;

        @Override
        protected void read() {
            qrsWidth = (int)readRawLittleEndian32();
            axisAngle = (int)readRawLittleEndian32();
            pp = (int)readRawLittleEndian32();
            pq = (int)readRawLittleEndian32();
            pr = (int)readRawLittleEndian32();
            qt = (int)readRawLittleEndian32();
            qtc = (int)readRawLittleEndian32();
            qtcf = (int)readRawLittleEndian32();
        }

        @Override
        protected void write() {
            writeRawLittleEndian32(qrsWidth);
            writeRawLittleEndian32(axisAngle);
            writeRawLittleEndian32(pp);
            writeRawLittleEndian32(pq);
            writeRawLittleEndian32(pr);
            writeRawLittleEndian32(qt);
            writeRawLittleEndian32(qtc);
            writeRawLittleEndian32(qtcf);
        }

        @Override
        public int getSize() {
            return 8 * 4;
        }
    }

    /**
     * A 2-byte detector code and a 60-character id at two bytes per character, 122 bytes in all.
     */
    public static class EcgParametersInfoRec extends BinaryRecord {

        public int detectorCode;
        public String processingId = "";

        @Override
        protected void read() {
            detectorCode = readRawLittleEndian16();
            processingId = readUTFString(60);
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(detectorCode);
            writeUTFString(processingId, 60);
        }

        @Override
        public int getSize() {
            return 2 + 60 * 2;
        }
    }

    /**
     * Aggregates every analysis record into one payload. Each single record is preceded by its
     * 16-bit size. Each list is preceded by its 16-bit count, and each of its items by its own
     * 16-bit size.
     */
    public static class EcgParametersRec extends BinaryRecord {
        public EcgParametersInfoRec ecgParametersInfoRec = new EcgParametersInfoRec();
        public EcgTimeParametersRec ecgTimeParametersRec = new EcgTimeParametersRec();
        public Map<String, EcgAmpParametersRec> amplitudes = new HashMap<>();
        public Map<String, SignalRec> signals = new HashMap<>();
        public HrvParametersRec hrvParametersRec = new HrvParametersRec();
        public FrequencyRec frequencyRec = new FrequencyRec();
        public SummaryRec summaryRec = new SummaryRec();
        public List<GpimxSyndromicCodeRec> syndromicCodes = new ArrayList<>();
        public List<GpimxMinnesotaCodeRec> minnesotaCodes = new ArrayList<>();
        public List<GpimxSeattleCodeRec> seattleCodes = new ArrayList<>();

        // every record is preceded by its 16-bit size, every list by its 16-bit count
        @Override
        protected void read() {
            int size = readRawLittleEndian16();
            readRecord(ecgParametersInfoRec, size);
            size = readRawLittleEndian16();
            readRecord(ecgTimeParametersRec, size);
            amplitudes.clear();
            int count = readRawLittleEndian16();
            for (int i = 0; i < count; i++) {
                size = readRawLittleEndian16();
                EcgAmpParametersRec rec = new EcgAmpParametersRec();
                readRecord(rec, size);
                // Keyed by lead name. If two records share a lead, the later one replaces the
                // earlier, so the next write can hold fewer entries than were read.
                amplitudes.put(rec.lead, rec);
            }
            signals.clear();
            count = readRawLittleEndian16();
            for (int i = 0; i < count; i++) {
                size = readRawLittleEndian16();
                SignalRec rec = new SignalRec();
                readRecord(rec, size);
                // Signals are also keyed by lead name, with the same replacement on duplicates.
                signals.put(rec.lead, rec);
            }
            size = readRawLittleEndian16();
            readRecord(hrvParametersRec, size);
            size = readRawLittleEndian16();
            readRecord(frequencyRec, size);
            size = readRawLittleEndian16();
            readRecord(summaryRec, size);
            syndromicCodes.clear();
            count = readRawLittleEndian16();
            for (int i = 0; i < count; i++) {
                size = readRawLittleEndian16();
                GpimxSyndromicCodeRec rec = new GpimxSyndromicCodeRec();
                readRecord(rec, size);
                syndromicCodes.add(rec);
            }
            minnesotaCodes.clear();
            count = readRawLittleEndian16();
            for (int i = 0; i < count; i++) {
                size = readRawLittleEndian16();
                GpimxMinnesotaCodeRec rec = new GpimxMinnesotaCodeRec();
                readRecord(rec, size);
                minnesotaCodes.add(rec);
            }
            seattleCodes.clear();
            count = readRawLittleEndian16();
            for (int i = 0; i < count; i++) {
                size = readRawLittleEndian16();
                GpimxSeattleCodeRec rec = new GpimxSeattleCodeRec();
                readRecord(rec, size);
                seattleCodes.add(rec);
            }
        }

        @Override
        protected void write() {
            writeRawLittleEndian16(ecgParametersInfoRec.getSize());
            writeRecord(ecgParametersInfoRec);
            writeRawLittleEndian16(ecgTimeParametersRec.getSize());
            writeRecord(ecgTimeParametersRec);
            writeRawLittleEndian16(amplitudes.size());
            // Map order decides the order of the written entries. The reader does not depend on
            // it, because it keys each entry by lead.
            for (EcgAmpParametersRec rec : amplitudes.values()) {
                writeRawLittleEndian16(rec.getSize());
                writeRecord(rec);
            }
            writeRawLittleEndian16(signals.size());
            for (SignalRec rec : signals.values()) {
                writeRawLittleEndian16(rec.getSize());
                writeRecord(rec);
            }
            writeRawLittleEndian16(hrvParametersRec.getSize());
            writeRecord(hrvParametersRec);
            writeRawLittleEndian16(frequencyRec.getSize());
            writeRecord(frequencyRec);
            writeRawLittleEndian16(summaryRec.getSize());
            writeRecord(summaryRec);
            writeRawLittleEndian16(syndromicCodes.size());
            for (GpimxSyndromicCodeRec rec : syndromicCodes) {
                writeRawLittleEndian16(rec.getSize());
                writeRecord(rec);
            }
            writeRawLittleEndian16(minnesotaCodes.size());
            for (GpimxMinnesotaCodeRec rec : minnesotaCodes) {
                writeRawLittleEndian16(rec.getSize());
                writeRecord(rec);
            }
            writeRawLittleEndian16(seattleCodes.size());
            for (GpimxSeattleCodeRec rec : seattleCodes) {
                writeRawLittleEndian16(rec.getSize());
                writeRecord(rec);
            }
        }

        @Override
        public int getSize() {
            // Each list costs its 2-byte count plus, per item, the item size and its 2-byte size
            // prefix.
            int size = 2;
            for (EcgAmpParametersRec rec : amplitudes.values()) {
                size += rec.getSize() + 2;
            }

            int size1 = 2;
            for (SignalRec rec : signals.values()) {
                size1 += rec.getSize() + 2;
            }

            int size2 = 2;
            for (GpimxSyndromicCodeRec rec : syndromicCodes) {
                size2 += rec.getSize() + 2;
            }

            int size3 = 2;
            for (GpimxMinnesotaCodeRec rec : minnesotaCodes) {
                size3 += rec.getSize() + 2;
            }

            int size4 = 2;
            for (GpimxSeattleCodeRec rec : seattleCodes) {
                size4 += rec.getSize() + 2;
            }
            // Example with every list and map empty: 122 + 2 + 32 + 2 + 2 + 2 + 2 + 52 + 2 + 84 +
            // 2 + 20 + 2 + 2 + 2 = 330 bytes.
            return ecgParametersInfoRec.getSize() + 2 +
                    ecgTimeParametersRec.getSize() + 2 +
                    size +
                    size1 +
                    2 + hrvParametersRec.getSize() + 2 + frequencyRec.getSize() + 2 + summaryRec.getSize() +
                    size2 + size3 + size4;
        }
    }

    /**
     * Tag written only by Container.storeAdditional. Its payload is one EcgParametersRec, whose
     * size varies with its lists.
     */
    public static class EcgParameters extends Tag {
        public static final int CUR_VERSION = 1;
        public static final int TAG_ID = 49;
        @Override protected int getTegId() {return TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}
        @Override protected boolean isHeader() {return false;}
        @Override protected boolean isAdditional() {return true;}

        public final EcgParametersRec mEcgParametersRec = new EcgParametersRec();

        private static class EcgParametersFactory implements Factory {
            @Override public Tag create() {return new EcgParameters();}
        }

        @Override
        public int getSize() {
            return super.getSize() + mEcgParametersRec.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = readTagData(in, getReadDataSize());
            mEcgParametersRec.load(buffer, 0, buffer.length);
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);

            byte[] buffer = mEcgParametersRec.store();
            out.write(buffer);
        }
    }

    /**
     * Additional tag holding one Cues table per data type. After its header come a one-byte table
     * count and the tables themselves, each with its own tag header.
     */
    public static class CueingData extends Tag {
        private static final int CUR_VERSION = 1;
        public static final int TAG_ID = 37;
        @Override protected int getTegId() {return CUEING_DATA_TAG_ID;}
        @Override protected int getCurVersion() {return CUR_VERSION;}
        @Override protected boolean isHeader() {return false;}
        @Override protected boolean isAdditional() {return true;}

        /**
         * One table per data type, keyed by that type.
         */
        private final HashMap<Integer, Cues> mCuesMap = new HashMap<>();

        private static class CueingDataFactory implements Factory {
            @Override public Tag create() {return new CueingData();}
        }

        @Override
        public int getSize() {
            return super.getSize();
        }

        @Override
        public void readExternal(InputStream in, long offset) throws FileCorruptedException, IOException {
            super.readExternal(in, offset);
            byte[] buffer = new byte[1];
            // The table count is a single byte.
            if(in.read(buffer) == 0)
                throw new FileCorruptedException();
            byte cuesCount = buffer[0];
            if (cuesCount > 0) {
                Cues cues;
                for (int i = 0; i < cuesCount; i++) {
                    cues = new Cues();
                    // Nested tables are read back to back from the current stream position, with
                    // offset 0, so their recorded positions are not absolute.
                    cues.readExternal(in, 0);
                    // A table whose data type is already present replaces the earlier one.
                    mCuesMap.put(cues.getDataType(), cues);
                }
            }
        }

        @Override
        public void writeExternal(RecordChannel out, long offset) throws IOException {
            super.writeExternal(out, offset);
            byte[] buffer = new byte[1];
            // The table count is written as one byte.
            buffer[0] = (byte)mCuesMap.size();
            out.write(buffer);
            // Advances past the count byte, then by each table's size, so every nested table
            // records its own absolute start.
            offset += 1;
            for (Map.Entry<Integer, Cues> entry : mCuesMap.entrySet()) {
                Cues cues = entry.getValue();
                cues.writeExternal(out, offset);
                offset += cues.getSize();
            }
        }

        /**
         * Splits cue points into per-type tables and creates each table on first use. Order within
         * a type follows the input list, so the input should be time-ordered for
         * findCuePointByTime to work.
         */
        public void addCues(ArrayList<Cues.CuePoint> cuesList) {
            Cues cues;
            for(Cues.CuePoint cp:cuesList) {
                cues = mCuesMap.get(cp.mDataType);
                if(cues == null) {
                    cues = new Cues(cp.mDataType);
                    mCuesMap.put(cp.mDataType, cues);
                }
                cues.addCue(cp);
            }
        }

        public void clear() {
            // Also resets the recorded position, so the tag reports position 0 until it is written
            // again.
            mPosition = 0;
            mCuesMap.clear();
        }

        /**
         * Looks up by data type, the key addCues uses. Returns null when that type has no table.
         */
        public Cues cuesByType(int recId) {
            return mCuesMap.get(recId);
        }
    }
}
