/*
 * Moves ECG parameters between record files, the Archive.EcgParameters content-provider table and
 * JSON text. Reading prefers a row's json column and falls back to its separate columns, while
 * saveToDatabase writes both, so either read path finds the values. saveIfMissing chooses between
 * storing a file's own parameters, then setting the record's sent flags, and an average heart rate
 * computed from beats. It skips the work when a row for detector code 2 already exists, or for
 * code 1 on the beat path. Every JSON conversion uses one lazily built lenient Json, and a failure
 * prints a stack trace and yields null.
 */
package com.dalvevan.telecardian.client.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Reflection;

public final class EcgParametersUtils {
    /**
     * Holds all the logic; each static method below forwards to the same-named method on this
     * instance with its arguments unchanged.
     */
    public static final Companion Companion = new Companion();
    /**
     * Derived from getClass() on the function-reference singleton, so the tag is that class's
     * simple name rather than this class's; markRecordSent and saveIfMissing log with it through
     * getTag.
     */
    private static final String TAG = EcgParametersUtils$Companion$TAG$1.INSTANCE.getClass().getSimpleName();
    /**
     * kotlin.lazy with only an initializer is synchronized, so the Json is built once, on the
     * first getJsonInstance call, even when threads race.
     */
    private static final kotlin.Lazy json$delegate = kotlin.LazyKt.lazy(EcgParametersUtils$Companion$json$2.INSTANCE);

    public static final int parseSeverity(String severity) {
        return Companion.parseSeverity(severity);
    }

    public static final String severityToString(int severity) {
        return Companion.severityToString(severity);
    }

    public static final Map<String, EcgParameters.Amplitudes> sortAmplitudes(Map<String, EcgParameters.Amplitudes> amplitudes) {
        return Companion.sortAmplitudes(amplitudes);
    }

    public static final String amplitudesToJson(Map<String, EcgParameters.Amplitudes> amplitudes) {
        return Companion.amplitudesToJson(amplitudes);
    }

    public static final String toJson(EcgParameters ecgParameters) {
        return Companion.toJson(ecgParameters);
    }

    public static final int parseLeadCode(String leadName) {
        return Companion.parseLeadCode(leadName);
    }

    public static final EcgParameters loadFromRecordFile(Context context, long recordId, Integer detectorCode) {
        return Companion.loadFromRecordFile(context, recordId, detectorCode);
    }

    public static final void saveToDatabase(Context context, long recordId, EcgParameters ecgParameters) {
        Companion.saveToDatabase(context, recordId, ecgParameters);
    }

    public static final void saveIfMissing(Context context, long recordId, RecordFile recordFile) {
        Companion.saveIfMissing(context, recordId, recordFile);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Reads file_name from the first Invs row for this record, opens that record file and
         * returns its parameters of that detector. Returns null when there is no row, the cursor is null, or the
         * file fails with IOException or FileCorruptedException. Any other exception propagates.
         */
        public final EcgParameters loadFromRecordFile(Context context, long recordId, Integer detectorCode) {
            // The selection names records._id, so the Invs URI must expose that column; only the
            // first returned row's file_name is used.
            Cursor cursor = context.getContentResolver().query(Archive.Invs.CONTENT_URI, new String[]{"file_name"}, "records._id = ?", new String[]{String.valueOf(recordId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                // Closed before the file is opened so the cursor is not held during file reading;
                // the other path closes it after the if block.
                cursor.close();
                try {
                    EcgParameters parameters = RecordFileUtils.openRecordFile(context, fileName).getEcgParameters();
                    // As in loadFromDatabase, a given detectorCode must match.
                    return detectorCode == null || parameters == null || parameters.getDetectorCode() == detectorCode ? parameters : null;
                } catch (Exception e) {
                    // openRecordFile does not declare these checked exceptions, so they are matched here
                    if (e instanceof IOException || e instanceof BioSignalExContainerStructs.FileCorruptedException) {
                        e.printStackTrace();
                        return null;
                    }
                    throw e;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        /**
         * Returns the first Archive.EcgParameters row for the record, limited to detectorCode when
         * it is non-null; with a null code no sort order is given, so the provider decides which
         * row comes first. Returns null for a null cursor or no row. The cursor is closed by
         * closeFinally on both the normal and the exception path.
         */
        public final EcgParameters loadFromDatabase(Context context, long recordId, Integer detectorCode) {
            // Example: recordId 15 with detectorCode 2 gives "record_id=? AND detector_code=?"
            // with arguments {"15", "2"}; with a null code only {"15"} is bound.
            String selection = detectorCode != null ? "record_id=? AND detector_code=?" : "record_id=?";
            String recordIdArg = String.valueOf(recordId);
            String[] selectionArgs = detectorCode != null ? new String[]{recordIdArg, detectorCode.toString()} : new String[]{recordIdArg};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(Archive.EcgParameters.CONTENT_URI, new String[]{"_id", "json", "hr", "hr_min", "hr_max", "qrs_width", "axis_angle", "pp", "pq", "pr", "qt", "qtc", "qtcf", "amplitudes", "gpimx_inference", "detector_code"}, selection, selectionArgs, null);
            EcgParameters ecgParameters;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    // A null or empty json column selects the column path. Non-empty but malformed
                    // JSON makes parseEcgParameters return null, and the columns are then not
                    // consulted.
                    if (!TextUtils.isEmpty(json)) {
                        ecgParameters = EcgParametersUtils.Companion.parseEcgParameters(json);
                    } else {
                        // Older rows keep the parameters in separate columns
                        int qrsWidthIndex = cursor.getColumnIndex("qrs_width");
                        // isNull is checked first so an empty column stays null instead of
                        // becoming the 0 that getInt would give; each column below follows the
                        // same rule.
                        Integer qrsWidth = cursor.isNull(qrsWidthIndex) ? null : Integer.valueOf(cursor.getInt(qrsWidthIndex));
                        int axisAngleIndex = cursor.getColumnIndex("axis_angle");
                        Integer axisAngle = cursor.isNull(axisAngleIndex) ? null : Integer.valueOf(cursor.getInt(axisAngleIndex));
                        int ppIndex = cursor.getColumnIndex("pp");
                        Integer pp = cursor.isNull(ppIndex) ? null : Integer.valueOf(cursor.getInt(ppIndex));
                        int pqIndex = cursor.getColumnIndex("pq");
                        Integer pq = cursor.isNull(pqIndex) ? null : Integer.valueOf(cursor.getInt(pqIndex));
                        int prIndex = cursor.getColumnIndex("pr");
                        Integer pr = cursor.isNull(prIndex) ? null : Integer.valueOf(cursor.getInt(prIndex));
                        int qtIndex = cursor.getColumnIndex("qt");
                        Integer qt = cursor.isNull(qtIndex) ? null : Integer.valueOf(cursor.getInt(qtIndex));
                        int qtcIndex = cursor.getColumnIndex("qtc");
                        Integer qtc = cursor.isNull(qtcIndex) ? null : Integer.valueOf(cursor.getInt(qtcIndex));
                        int qtcfIndex = cursor.getColumnIndex("qtcf");
                        Integer qtcf = cursor.isNull(qtcfIndex) ? null : Integer.valueOf(cursor.getInt(qtcfIndex));
                        EcgParameters.TimeParameters timeParameters = new EcgParameters.TimeParameters(qrsWidth, axisAngle, pp, pq, pr, qt, qtc, qtcf);
                        Companion companion = EcgParametersUtils.Companion;
                        // A null amplitudes column reaches parseAmplitudes as null and yields a
                        // null map.
                        Map<String, EcgParameters.Amplitudes> parseAmplitudes = companion.parseAmplitudes(cursor.getString(cursor.getColumnIndex("amplitudes")));
                        int hrIndex = cursor.getColumnIndex("hr");
                        Integer hr = cursor.isNull(hrIndex) ? null : Integer.valueOf(cursor.getInt(hrIndex));
                        int hrMinIndex = cursor.getColumnIndex("hr_min");
                        Integer hrMin = cursor.isNull(hrMinIndex) ? null : Integer.valueOf(cursor.getInt(hrMinIndex));
                        int hrMaxIndex = cursor.getColumnIndex("hr_max");
                        Integer hrMax = cursor.isNull(hrMaxIndex) ? null : Integer.valueOf(cursor.getInt(hrMaxIndex));
                        // Only average, minimum and maximum heart rate are restored, in the same
                        // argument positions calculateHrvFromBeats fills and saveToDatabase reads
                        // back through getAverageHr, getMinHr and getMaxHr.
                        EcgParameters.HrvParameters hrvParameters = new EcgParameters.HrvParameters(null, null, null, null, null, hr, hrMin, hrMax, null, null, null, null, null);
                        EcgParameters.GpimxInference parseGpimxInference = companion.parseGpimxInference(cursor.getString(cursor.getColumnIndex("gpimx_inference")));
                        int rowDetectorCode = cursor.getInt(cursor.getColumnIndex("detector_code"));
                        ecgParameters = new EcgParameters(timeParameters, parseAmplitudes, null, hrvParameters, null, null, parseGpimxInference, rowDetectorCode, "");
                    }
                } else {
                    ecgParameters = null;
                }
            } catch (Throwable e) {
                kotlin.io.CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
            return ecgParameters;
        }

        /**
         * Averages the filtered heart rate over beats read for [from, to], skipping rates of 0 or
         * below. Example: rates 60, 0, 80 and 70 give sum 210 and count 3, so the average is 70,
         * with min 60 and max 80. The result carries detector code 1, the code saveIfMissing
         * checks before calling here.
         */
        private final EcgParameters calculateHrvFromBeats(SignalDataProcessor dataProcessor, int from, int to) {
            // A new filter for each call; beats reach it in the order readBeats returns them.
            BeatThreeSigmaFilter beatThreeSigmaFilter = new BeatThreeSigmaFilter();
            List<SignalDataProcessor.Beat> beats = dataProcessor.readBeats(from, to, null);
            int sum = 0;
            int maxHr = 0;
            // Starts at 300 so the first positive rate replaces it; it is reported only when count
            // is above 0, so 300 never appears in a result.
            int minHr = 300;
            int count = 0;
            for (SignalDataProcessor.Beat beat : beats) {
                int heartRate = beatThreeSigmaFilter.filterBeat(beat.position, beat.beatType).heartRate;
                if (heartRate > 0) {
                    sum += heartRate;
                    count++;
                    if (heartRate > maxHr) {
                        maxHr = heartRate;
                    }
                    if (heartRate < minHr) {
                        minHr = heartRate;
                    }
                }
            }
            if (count > 0) {
                // Integer division truncates, so rates 61 and 62 average to 61.
                return new EcgParameters(null, null, null, new EcgParameters.HrvParameters(null, null, null, null, null, Integer.valueOf(sum / count), Integer.valueOf(minHr), Integer.valueOf(maxHr), null, null, null, null, null), null, null, null, 1, "");
            }
            // Reached for an empty range or when no beat had a positive rate; saveIfMissing then
            // stores nothing.
            return null;
        }

        /**
         * Always calls insert, never update, so saving twice for the same record and code adds a
         * second row, and loadFromDatabase reads whichever row comes first. The full object goes
         * into json, and selected fields are copied into flat columns for the column read path; a
         * null section writes null columns.
         */
        public final void saveToDatabase(Context context, long recordId, EcgParameters ecgParameters) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("record_id", Long.valueOf(recordId));
            contentValues.put("detector_code", Integer.valueOf(ecgParameters.getDetectorCode()));
            // toJson returns null when encoding fails, leaving the json column empty, so
            // loadFromDatabase falls back to the flat columns for this row.
            contentValues.put("json", toJson(ecgParameters));
            EcgParameters.Summary summary = ecgParameters.getSummary();
            contentValues.put("overall", summary == null ? null : summary.getOverall());
            contentValues.put("emotional", summary == null ? null : summary.getEmotional());
            contentValues.put("arrhythmia", summary == null ? null : summary.getArrhythmia());
            contentValues.put("energy", summary == null ? null : summary.getEnergy());
            contentValues.put("stamina", summary == null ? null : summary.getStamina());
            contentValues.put("myocardium", summary == null ? null : summary.getMyocardium());
            contentValues.put("heartRisk", summary == null ? null : summary.getHeartRisk());
            contentValues.put("stress", summary == null ? null : summary.getStress());
            EcgParameters.TimeParameters timeParameters = ecgParameters.getTimeParameters();
            contentValues.put("axis_angle", timeParameters == null ? null : timeParameters.getAxisAngle());
            EcgParameters.HrvParameters hrvParameters = ecgParameters.getHrvParameters();
            contentValues.put("hr", hrvParameters == null ? null : hrvParameters.getAverageHr());
            contentValues.put("qrs_width", timeParameters == null ? null : timeParameters.getQrsWidth());
            contentValues.put("pr", timeParameters == null ? null : timeParameters.getPr());
            contentValues.put("qt", timeParameters == null ? null : timeParameters.getQt());
            contentValues.put("qtc", timeParameters == null ? null : timeParameters.getQtc());
            contentValues.put("qtcf", timeParameters == null ? null : timeParameters.getQtcf());
            Map<String, EcgParameters.Amplitudes> amplitudes = ecgParameters.getAmplitudes();
            // Unlike the scalar fields, a null map is left out of the values rather than put as
            // null; gpimx_inference below is handled the same way.
            if (amplitudes != null) {
                contentValues.put("amplitudes", EcgParametersUtils.Companion.amplitudesToJson(amplitudes));
            }
            contentValues.put("hr_min", hrvParameters == null ? null : hrvParameters.getMinHr());
            contentValues.put("hr_max", hrvParameters == null ? null : hrvParameters.getMaxHr());
            EcgParameters.GpimxInference gpimxInference = ecgParameters.getGpimxInference();
            if (gpimxInference != null) {
                contentValues.put("gpimx_inference", EcgParametersUtils.Companion.gpimxInferenceToJson(gpimxInference));
            }
            contentValues.put("pp", timeParameters == null ? null : timeParameters.getPp());
            context.getContentResolver().insert(Archive.EcgParameters.CONTENT_URI, contentValues);
        }

        /**
         * ORs sentFlags into the record's sent bitmask, but only when none of those bits is set
         * yet. Example with flags 2056 (2048 + 8): sent 4 becomes 2060, while sent 8 already
         * shares bit 8, so nothing is written.
         */
        private final void markRecordSent(Context context, long recordId, int sentFlags) {
            Log.e(getTag(), "updateRec " + sentFlags);
            // A negative id returns before any query; the log line above is still written.
            if (recordId < 0) {
                return;
            }
            Uri recordUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recordId);
            Cursor cursor = context.getContentResolver().query(recordUri, new String[]{"_id", "file_name", "sent"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int sent = cursor.getInt(cursor.getColumnIndex("sent"));
                if ((sentFlags & sent) == 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("sent", Integer.valueOf(sentFlags | sent));
                    context.getContentResolver().update(recordUri, contentValues, null, null);
                    Log.e(getTag(), "updateRec OK");
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * True when at least one row exists for this record and detector code; a null cursor
         * counts as none. closeFinally closes the cursor on every path.
         */
        private final boolean hasParametersForCode(Context context, long recordId, int detectorCode) {
            String[] selectionArgs = {String.valueOf(recordId), String.valueOf(detectorCode)};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(Archive.EcgParameters.CONTENT_URI, new String[]{"_id", "hr", "detector_code"}, "record_id=? AND detector_code=?", selectionArgs, null);
            boolean found;
            try {
                found = cursor != null && cursor.moveToFirst();
            } catch (Throwable e) {
                kotlin.io.CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
            return found;
        }

        /**
         * Code 2 is checked first. If the file has no parameters or an empty processing id, the
         * record gets beat-derived heart rate unless a code 1 row exists. Otherwise the file's
         * parameters are stored as they are and the record is flagged. Any Exception is logged and
         * swallowed, so callers never see a failure.
         */
        public final void saveIfMissing(Context context, long recordId, RecordFile recordFile) {
            try {
                if (hasParametersForCode(context, recordId, 2)) {
                    return;
                }
                if (recordFile.getEcgParameters() == null || TextUtils.isEmpty(recordFile.getEcgParameters().getProcessingId())) {
                    if (hasParametersForCode(context, recordId, 1)) {
                        return;
                    }
                    // The RecordFile is passed where a SignalDataProcessor is expected, and the
                    // whole record, from 0 to its duration, is scanned.
                    EcgParameters calculateHrvFromBeats = calculateHrvFromBeats(recordFile, 0, recordFile.getDuration());
                    if (calculateHrvFromBeats != null) {
                        EcgParametersUtils.Companion.saveToDatabase(context, recordId, calculateHrvFromBeats);
                    }
                } else {
                    EcgParameters ecgParameters = recordFile.getEcgParameters();
                    // Saved with the file object's own detector code; the code 2 check above only
                    // decides whether anything is written.
                    saveToDatabase(context, recordId, ecgParameters);
                    // Sets bits 2048 and 8 through markRecordSent, which writes nothing if either
                    // bit is already set.
                    markRecordSent(context, recordId, 2056);
                }
            } catch (Exception e) {
                Log.e(getTag(), "checkAndSaveEcgParameters");
                e.printStackTrace();
            }
        }

        /**
         * Case-insensitive: "moderate" gives 3. Locale.ROOT keeps letters such as the i in "mild"
         * from changing under locale-specific uppercasing. A null or unrecognized value gives 0.
         * For 1 to 4 this is the inverse of severityToString.
         */
        public final int parseSeverity(String severity) {
            String upperCase;
            if (severity == null) {
                upperCase = null;
            } else {
                Locale locale = Locale.ROOT;
                upperCase = severity.toUpperCase(locale);
            }
            if (upperCase == null) {
                return 0;
            }
            switch (upperCase) {
                case "MILD":
                    return 2;
                case "NONE":
                    return 1;
                case "MAJOR":
                    return 4;
                case "MODERATE":
                    return 3;
                default:
                    return 0;
            }
        }

        public final String severityToString(int severity) {
            // Any value outside 1 to 4, including 0, maps to the empty string, which parseSeverity
            // turns back into 0.
            return severity == 1 ? "NONE" : severity == 2 ? "MILD" : severity == 3 ? "MODERATE" : severity == 4 ? "MAJOR" : "";
        }

        /**
         * Returns a new LinkedHashMap whose iteration order follows lead code; the input map is
         * not modified. sortedWith is stable, so entries with equal lead codes keep the input's
         * order.
         */
        public final Map<String, EcgParameters.Amplitudes> sortAmplitudes(Map<String, EcgParameters.Amplitudes> amplitudes) {
            Iterable<Map.Entry<String, EcgParameters.Amplitudes>> sortedEntries = (Iterable<Map.Entry<String, EcgParameters.Amplitudes>>) CollectionsKt.sortedWith(amplitudes.entrySet(), new EcgParametersUtils$Companion$ecgParametersAmplitudesSort$$inlined$sortedBy$1());
            // Presizes the map to avoid rehashing. Example: 12 entries give mapCapacity 12 / 0.75
            // + 1 = 17, which stays above the floor of 16.
            int capacity = kotlin.ranges.RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(sortedEntries, 10)), 16);
            Map<String, EcgParameters.Amplitudes> sorted = new LinkedHashMap<>(capacity);
            for (Map.Entry<String, EcgParameters.Amplitudes> entry : sortedEntries) {
                sorted.put(entry.getKey(), entry.getValue());
            }
            return sorted;
        }

        /**
         * Null input or malformed JSON yields null, the latter after a printed stack trace. The
         * target type is nullable, so the JSON literal null also decodes to null. The two parse
         * methods below follow the same rules.
         */
        public final Map<String, EcgParameters.Amplitudes> parseAmplitudes(String json) {
            Map<String, EcgParameters.Amplitudes> map = null;
            if (json != null) {
                try {
                    kotlinx.serialization.json.Json jsonInstance = getJsonInstance();
                    map = (Map) jsonInstance.decodeFromString(kotlinx.serialization.SerializersKt.serializer(jsonInstance.getSerializersModule(), Reflection.nullableTypeOf(Map.class, kotlin.reflect.KTypeProjection.Companion.invariant(Reflection.typeOf(String.class)), kotlin.reflect.KTypeProjection.Companion.invariant(Reflection.typeOf(EcgParameters.Amplitudes.class)))), json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return map;
        }

        public final EcgParameters parseEcgParameters(String json) {
            EcgParameters ecgParameters = null;
            if (json != null) {
                try {
                    kotlinx.serialization.json.Json jsonInstance = getJsonInstance();
                    ecgParameters = (EcgParameters) jsonInstance.decodeFromString(kotlinx.serialization.SerializersKt.serializer(jsonInstance.getSerializersModule(), Reflection.nullableTypeOf(EcgParameters.class)), json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ecgParameters;
        }

        public final EcgParameters.GpimxInference parseGpimxInference(String json) {
            EcgParameters.GpimxInference gpimxInference = null;
            if (json != null) {
                try {
                    kotlinx.serialization.json.Json jsonInstance = getJsonInstance();
                    gpimxInference = (EcgParameters.GpimxInference) jsonInstance.decodeFromString(kotlinx.serialization.SerializersKt.serializer(jsonInstance.getSerializersModule(), Reflection.nullableTypeOf(EcgParameters.GpimxInference.class)), json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return gpimxInference;
        }

        public final String amplitudesToJson(Map<String, EcgParameters.Amplitudes> amplitudes) {
            String str;
            try {
                kotlinx.serialization.json.Json jsonInstance = getJsonInstance();
                // On failure the result is null, which saveToDatabase then stores in the
                // amplitudes column.
                str = jsonInstance.encodeToString(kotlinx.serialization.SerializersKt.serializer(jsonInstance.getSerializersModule(), Reflection.typeOf(Map.class, kotlin.reflect.KTypeProjection.Companion.invariant(Reflection.typeOf(String.class)), kotlin.reflect.KTypeProjection.Companion.invariant(Reflection.typeOf(EcgParameters.Amplitudes.class)))), amplitudes);
            } catch (Exception e) {
                e.printStackTrace();
                str = null;
            }
            return str;
        }

        /**
         * Returns null instead of throwing when encoding fails.
         */
        public final String toJson(EcgParameters ecgParameters) {
            try {
                kotlinx.serialization.json.Json jsonInstance = getJsonInstance();
                return jsonInstance.encodeToString(kotlinx.serialization.SerializersKt.serializer(jsonInstance.getSerializersModule(), Reflection.typeOf(EcgParameters.class)), ecgParameters);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public final String gpimxInferenceToJson(EcgParameters.GpimxInference gpimxInference) {
            try {
                kotlinx.serialization.json.Json jsonInstance = getJsonInstance();
                return jsonInstance.encodeToString(kotlinx.serialization.SerializersKt.serializer(jsonInstance.getSerializersModule(), Reflection.typeOf(EcgParameters.GpimxInference.class)), gpimxInference);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        private final kotlinx.serialization.json.Json getJsonInstance() {
            // The first call builds the Json through the lazy delegate; later calls reuse it.
            return (kotlinx.serialization.json.Json) EcgParametersUtils.json$delegate.getValue();
        }

        public final String getTag() {
            return EcgParametersUtils.TAG;
        }

        /**
         * Maps a lead label to a code; null or unmatched input gives -1. "ECG Ch3" takes the text
         * after index 6 and returns 3, and a non-numeric remainder there returns -1 without the
         * name lookup. "ECG aVR" drops the "ECG " prefix and matches "AVR", giving 24. "V5" gives
         * 31, and a bare "7" gives 7. The prefix searches are case-sensitive, and the text is cut
         * at fixed positions, so a prefix must start the string to work.
         */
        public final int parseLeadCode(String leadName) {
            int leadCode = -1;
            if (leadName != null) {
                if (kotlin.text.StringsKt.indexOf(leadName, "ECG Ch", 0, false) >= 0) {
                    Integer channel = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.substring(leadName, kotlin.ranges.RangesKt.until(6, leadName.length())));
                    return channel != null ? channel.intValue() : leadCode;
                }
                String name = kotlin.text.StringsKt.indexOf(leadName, "ECG ", 0, false) >= 0 ? kotlin.text.StringsKt.substring(leadName, kotlin.ranges.RangesKt.until(4, leadName.length())) : leadName;
                Locale locale = Locale.ROOT;
                String upperCase = name.toUpperCase(locale);
                switch (upperCase) {
                    case "I":
                        return 21;
                    case "II":
                        return 22;
                    case "III":
                        return 23;
                    case "AVR":
                        return 24;
                    case "AVL":
                        return 25;
                    case "AVF":
                        return 26;
                    case "V1":
                        return 27;
                    case "V2":
                        return 28;
                    case "V3":
                        return 29;
                    case "V4":
                        return 30;
                    case "V5":
                        return 31;
                    case "V6":
                        return 32;
                    default:
                        break;
                }
                // Parses the original leadName, not the prefix-stripped name, so "ECG 5" gives -1
                // while "5" gives 5.
                Integer parsed = kotlin.text.StringsKt.toIntOrNull(leadName);
                if (parsed != null) {
                    leadCode = parsed;
                }
            }
            return leadCode;
        }
    }
}
