/*
 * Fills a Spinner with up to five patients from the patients provider, sorted by "modified DESC",
 * and adds two rows of its own at the end: "not selected" and "add patient". A CursorLoader reads
 * patient_id from Archive.Defaults. onLoadFinished then queries the patients, swaps the cursor
 * into the adapter and posts selectDefaultPatient, so the stored default is selected once the
 * spinner has the data. When the user picks a row, the listener writes the new patient_id to
 * Defaults through an AsyncQueryHandler. Picking the last row starts a pick activity and restores
 * the old selection instead. selectedPos is shared by the listener and setSpinnerItemById; while
 * it is -1, or equals the new position, the listener ignores selections.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.db.Archive;

/**
 * Класс для работы со Spinner'ом с данными о пациентах
 * Отдельный курсор на старте получает id последнего выбранного пациента
 */
public class PatientsSpinnerLoader implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Loader id passed to initLoader; each loader callback acts only when it sees this id.
     */
    final static int DEF_PATIENT_LOADER = 103;

    // контекст для коннектов к БД и для записи новых пациентов в диалоге
    private Activity activity;
    // сам спинер
    final private Spinner spinner;
    // адаптер
    private PatientsCursorAdapter adapter;
    // ид выбранного пациента
    private int defPatientId;
    // текущая позиция выбранного пациента
    private int selectedPos = -1;


    //-----------------------------------------------------------------------------------
    public PatientsSpinnerLoader(Activity activity, Spinner spinner,
                                 boolean compactMode
    )
    {
        this.activity = activity;
        this.spinner = spinner;

        //-----------------------------------------------
        String[] from = new String[]{
                "name", "name"
        };
        // The "name" column is bound twice: to text1 in the dropdown rows and to R.id.selected in
        // the closed-spinner layout chosen below.
        int[] to = new int[]{android.R.id.text1, R.id.selected};
        // Starts with a null cursor, so getCount is 2 (only the extra rows) until onLoadFinished
        // swaps in patients; flags 0 means the adapter registers no content observer of its own.
        adapter = new PatientsCursorAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item, // выпадающий список
                null,
                from,
                to,
                0,
                compactMode
        );
        // setViewResource sets the closed-spinner layout only; the dropdown rows keep
        // simple_spinner_dropdown_item.
        if (compactMode)
            adapter.setViewResource(R.layout.spinner_patient_small); // для adapter.getView
        else
            adapter.setViewResource(R.layout.spinner_patient); // для adapter.getView
        spinner.setAdapter(adapter);
        // асинхронно грузим данные
        activity.getLoaderManager().initLoader(DEF_PATIENT_LOADER, null, this);

        // selectedPos is still -1 here, so the spinner's first automatic selection callback does
        // nothing and writes nothing to Defaults.
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    //-----------------------------------------------------------------------------------
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        // Maps the chosen position to a patient id and stores it as the default; the layout is
        // patient rows, then "not selected" at count-2, then "add" at count-1 (with 5 patients: 7
        // rows, 5 means none, 6 means add).
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            Log.d("PatientsSpinnerLoader", "onItemSelected pos " + position + " mDefPatientId " + defPatientId + " mSelectedPos " + selectedPos);
            // setSpinnerItemById sets selectedPos before calling setSelection, so its own
            // programmatic selections come back here as position == selectedPos and are not
            // written again.
            if (position == selectedPos || selectedPos == -1)
            {
                Log.d("PatientsSpinnerLoader", "onItemSelected position == mSelectedPos");
                return;
            }
            //-----------------------------------------------

            // обработка особых ситуаций
            long value = -1;
            // нет пациента
            if (position == spinner.getCount() - 2)
            {
                // -1 is stored as patient_id to mean no patient.
                value = -1;
            }
            // или добавить пациента
            else if (position == parent.getCount() - 1)
            {
                // Starts the pick activity with startActivity, so no result is read here; the
                // spinner is then reset to the current default, and because the method returns,
                // Defaults is left unchanged.
                Intent intent = new Intent(Intent.ACTION_PICK, Archive.Patients.CONTENT_URI);
                activity.startActivity(intent);

                // возвращаем старого
                setSpinnerItemById(spinner, "_id", defPatientId);
                return;
            }
            else
            {
                // For a patient row the adapter returns its cursor moved to that row; it returns
                // null only for the two extra rows, which were handled above.
                Cursor cursor = (Cursor) spinner.getItemAtPosition(position);
                if (cursor == null)
                {
                    Log.d("PatientsSpinnerLoader", "value == null");
                    return;
                }

                value = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            Log.d("PatientsSpinnerLoader", "onItemSelected " + value);
            // запишем  нового пациента в БД и в настройки
            AsyncQueryHandler mainHandler = new StaticAsyncQueryHandler(activity.getContentResolver());
            Uri uriDef = Archive.Defaults.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("patient_id", value);
            // Defaults gets the new patient_id, including -1; for a real patient, an update with
            // empty values is also sent to that patient's item URI.
            mainHandler.startUpdate(0, null, uriDef, values, null, null);
            if (value != -1)
            {
                Uri uri = ContentUris.withAppendedId(Archive.Patients.CONTENT_URI, value);
                mainHandler.startUpdate(0, null, uri, new ContentValues(), null, null);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {

        }
    };

    //-----------------------------------------------------------------------------------
    private static class StaticAsyncQueryHandler extends AsyncQueryHandler
    {
        /**
         * A static nested class, so it keeps no reference to the enclosing loader; it adds nothing
         * to AsyncQueryHandler.
         */
        StaticAsyncQueryHandler(ContentResolver cr)
        {
            super(cr);
        }

    }

    //-----------------------------------------------------------------------------------
    private void selectDefaultPatient()
    {
        // Runs through spinner.post after swapCursor, so the scan below sees the new rows.
        setSpinnerItemById(spinner, "_id", defPatientId);
    }

    //-----------------------------------------------------------------------------------
    private void setSpinnerItemById(Spinner spinner, String columnName, final int id)
    {
        // Scans the rows for one whose columnName equals id and stores its index in selectedPos.
        // If none matches, it falls back to the "not selected" row (count-2) and shows the default
        // patient's name from Defaults as the closed-spinner text. Example: 3 patients, id
        // missing, count 5, so selectedPos is 3.
        Log.d("PatientsSpinnerLoader", "setSpinnerItemById " + id + " Count " + spinner.getCount());
        //-----------------------------------------------
        boolean selected = false;
        int count = spinner.getCount();

        // selectedPos на последнем месте
        selectedPos = spinner.getCount() - 2;
        for (int i = 0; i < count; i++)
        {
            Cursor cursor = (Cursor) spinner.getItemAtPosition(i);
            if (cursor == null)
            {
                // The two extra rows yield null from getItem and are skipped.
                continue;
            }
            if (cursor.getLong(cursor.getColumnIndex(columnName)) == id)
            {
                // записываем найденную позицию
                selectedPos = i;
                selected = true;
                break;
            }
        }

        // если не выбран, то выводим "не выбран"
        if (!selected)
        {
            Log.e("PatientsSpinnerLoader", "setSpinnerItemById !selected");

            // The default patient may not be among the five listed, so its name is read directly
            // from Defaults on this thread; getView shows it for the count-2 row.
            Cursor cursor = activity.getContentResolver().query(Archive.Defaults.CONTENT_PATIENT_URI, new String[]{"name"}, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    setSelectedText(name);
                }
                else
                    setSelectedText(activity.getString(R.string.not_selected_male));
                cursor.close();
            }
        }
        // выбираем
        if (spinner.getSelectedItemPosition() != selectedPos)
        {
            Log.d("PatientsSpinnerLoader", "spinner.setSelection pos " + selectedPos);
            // selectedPos already holds this position, so the listener callback this triggers
            // returns early; false turns off the selection animation.
            spinner.setSelection(selectedPos, false);
        }
    }

    //-----------------------------------------------------------------------------------
    private void setSelectedText(CharSequence text)
    {
        // notifyDataSetChanged makes the closed view render the new text.
        if (adapter != null)
        {
            adapter.setSelectedText(text);
            adapter.notifyDataSetChanged();
        }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Only DEF_PATIENT_LOADER is served: a loader over Defaults with just patient_id; any
        // other id gets null.
        if (id == DEF_PATIENT_LOADER)
        {
            return new CursorLoader(activity, Archive.Defaults.CONTENT_URI, new String[]{"patient_id"}, null, null, null);
        }
        return null;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        int id = loader.getId();
        if (id == DEF_PATIENT_LOADER)
        {
            Log.d("PatientsSpinnerLoader", "DEF_PATIENT_URI_LOADER");
            // сначала загрузили  установки, выясним мДефПациент, и только после этого будем грузить данные
            if ((cursor != null) && cursor.moveToFirst())
            {
                // If the Defaults cursor is empty or null, defPatientId keeps its previous value,
                // 0 at first.
                defPatientId = cursor.getInt(cursor.getColumnIndex("patient_id"));
            }

            // там запрос к настройкам итоге дергается, чтобы выбрать мДефПациент
            String[] projection = new String[]{
                    BaseColumns._ID,
                    "name"};
            String lim = "5";

            // The patient list is queried directly on the thread that delivers loader results,
            // with _id and name, newest modified first; "limit" travels as a URI query parameter
            // for the provider.
            Uri uri = Archive.Patients.CONTENT_URI.buildUpon().appendQueryParameter("limit", lim).build();
            Cursor cur = activity.getContentResolver().query(uri, projection, null, null, "modified DESC");

            // Resetting to -1 before swapCursor keeps the listener from writing Defaults while the
            // spinner reacts to the new data; selectDefaultPatient later sets a real position.
            selectedPos = -1;
            adapter.swapCursor(cur);

            // ждем выбора выпадающего списка 5 записей, после загрузки Курсора выбирает нужного пациента
            spinner.post(this::selectDefaultPatient);
        }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Removes the patient cursor from the adapter when the Defaults loader is reset.
        if (loader.getId() == DEF_PATIENT_LOADER)
            adapter.swapCursor(null);
    }

    //-----------------------------------------------------------------------------------
    public void setFooterText(CharSequence chars)
    {
        // The footer goes into spinner_footer_text of the closed-spinner views;
        // notifyDataSetChanged redraws them.
        if (adapter != null)
        {
            adapter.setFooterText(chars);
            adapter.notifyDataSetChanged();
        }
    }

    //-----------------------------------------------------------------------------------
    private static class PatientsCursorAdapter extends SimpleCursorAdapter
    {
        private final Context context;
        private final LayoutInflater inflater;
        /**
         * selectedText is shown in the closed view when the selection is one of the two extra
         * rows; footerText is shown in every closed view.
         */
        private CharSequence selectedText;
        private CharSequence footerText;
        private final boolean compactLayout;

        //-----------------------------------------------------------------------------------
        public PatientsCursorAdapter(Context context, int layout, Cursor c, String[] from,
                                     int[] to, int flags, boolean compactLayout)
        {

            // compactLayout is kept because getView inflates the closed layout itself for the
            // extra rows.
            super(context, layout, c, from, to, flags);
            this.compactLayout = compactLayout;
            this.context = context;
            inflater = (LayoutInflater) this.context.
                    getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        private void setSelectedText(CharSequence text)
        {
            this.selectedText = text;
        }

        private void setFooterText(CharSequence chars)
        {
            this.footerText = chars;
        }

        /**
         * Example: a cursor with 5 rows gives 7; with no cursor, 2.
         */
        @Override
        public int getCount()
        {
            // два дополнительных пункта: "Не выбран" и "Добавить"
            return super.getCount() + 2;
        }

        /**
         * Both extra rows use spinner_dropdown_container, tagged with their string resource id; a
         * recycled view is reused only when its tag matches, so neither row is drawn into the
         * other's view or into a patient row's view.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // вырпадающий список пациентов
            View v;
            if (position == getCount() - 2)
            {
                // можно просто чтобы не выбирать пациента
                if (convertView == null || !Integer.valueOf(R.string.not_selected_male).equals(convertView.getTag()))
                {
                    v = inflater.inflate(R.layout.spinner_dropdown_container, parent, false);
                    v.setTag(R.string.not_selected_male);

                    TextView tv_pat = v.findViewById(android.R.id.text1);
                    tv_pat.setText(context.getString(R.string.not_selected_male));
                    Drawable icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_person, null);
                    if (icon != null)
                    {
                        icon = DrawableCompat.wrap(icon);
                        // mutate() gives the wrapped icon its own state, so the tint does not
                        // change other users of the same drawable.
                        DrawableCompat.setTint(icon.mutate(), context.getResources().getColor(R.color.folder_icon_color));
                        tv_pat.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    }
                }
                else
                    v = convertView;
            }
            else if (position == getCount() - 1)
            {
                // добавляем нового пациента
                if (convertView == null || !Integer.valueOf(R.string.patient_add).equals(convertView.getTag()))
                {
                    v = inflater.inflate(R.layout.spinner_dropdown_container, parent, false);
                    v.setTag(R.string.patient_add);

                    TextView tv_pat = v.findViewById(android.R.id.text1);
                    tv_pat.setText(context.getString(R.string.patient_add));
                    Drawable icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_person_add_gray_24dp, null);
                    if (icon != null)
                    {
                        icon = DrawableCompat.wrap(icon);
                        DrawableCompat.setTint(icon.mutate(), context.getResources().getColor(R.color.folder_icon_color));
                        tv_pat.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    }
                }
                else
                    v = convertView;
            }
            else
            {
                // обычный пациент
                v = super.getDropDownView(position, convertView, parent);
            }

            return v;
        }

        //-----------------------------------------------------------------------------------
        @Override
        public Object getItem(int position)
        {
            // null marks the extra rows; setSpinnerItemById and onItemSelected both rely on this.
            if (position >= getCount() - 2)
            {
                return null;
            }
            return super.getItem(position);
        }

        //-----------------------------------------------------------------------------------
        @Override
        public long getItemId(int position)
        {
            // Item ids are positions, not patient _id values; the real _id is always read from the
            // cursor.
            return position;
        }

        //-----------------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The extra rows are not cursor rows, so their closed view is inflated here and filled
            // with footerText and selectedText; patient rows go through the normal binding, which
            // puts the name into R.id.selected.
            if (position >= getCount() - 2)
            {
                if (convertView == null)
                {
                    if (compactLayout)
                        convertView = inflater.inflate(R.layout.spinner_patient_small, parent, false);
                    else
                        convertView = inflater.inflate(R.layout.spinner_patient, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.spinner_footer_text)).setText(footerText);
                ((TextView) convertView.findViewById(R.id.selected)).setText(selectedText);
            }
            else
                return super.getView(position, convertView, parent);
            return convertView;
        }

        //-----------------------------------------------------------------------------------
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Footer text is copied into each view when newView creates it.
            View v = super.newView(context, cursor, parent);
            TextView tv = v.findViewById(R.id.spinner_footer_text);
            tv.setText(footerText);
            return v;
        }


    }
}
