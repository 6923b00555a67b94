/*
 * Describes one file in a sync listing: name, transliterated file and patient names, size,
 * modification time, flags, a transfer position and a transient output stream. equals and hashCode
 * use only name, size and time. Entries that differ in pos, received or needPatient therefore
 * still compare equal. cloneFileInfoList copies a whole listing entry by entry.
 */
package com.dalvevan.telecardian.client.models;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SyncFileInfo implements Serializable {
    public String name;
    public String fileName;     // транслитерация
    public String patientName; // транслитерация
    public int size;        // file size
    public Date time;        // file modification datetime
    public boolean needPatient;   // need patient selection
    public boolean received;
    public int pos;
    /**
     * Transient, so serialization skips it and it is null after deserialization. The copy
     * constructor also leaves it null.
     */
    public transient OutputStream fileStream;

    public SyncFileInfo() {
    }

    /**
     * Copies every field except fileStream. The Date object is shared with the source, not cloned.
     */
    public SyncFileInfo(SyncFileInfo other) {
        name = other.name;
        size = other.size;
        time = other.time;
        pos = other.pos;
        received = other.received;
        needPatient = other.needPatient;
        patientName = other.patientName;
        fileName = other.fileName;
    }

    /**
     * Builds a new list of new SyncFileInfo objects, so changing pos or received on a copy leaves
     * the originals unchanged. The list argument must not be null.
     */
    static public ArrayList<SyncFileInfo> cloneFileInfoList(List<SyncFileInfo> list) {
        ArrayList<SyncFileInfo> newList = new ArrayList<>(list.size());
        for (SyncFileInfo info : list) {
            newList.add(new SyncFileInfo(info));
        }
        return newList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses an exact class check rather than instanceof.
        if (o == null || getClass() != o.getClass()) return false;

        SyncFileInfo that = (SyncFileInfo) o;

        if (size != that.size) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return time != null ? time.equals(that.time) : that.time == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, mixing them with the factor 31, so
        // equal objects always get equal hash codes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + size;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }
}
