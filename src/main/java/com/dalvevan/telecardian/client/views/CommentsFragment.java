/*
 * Text editor paired with a sorted list of saved phrases, kept in PreferenceStringsLists under the
 * prefs name from its arguments. Tapping a phrase inserts it at the cursor, Add saves the current
 * text as a phrase, the list's context menu deletes one, and Clear empties the field. Every change
 * to the field goes to the parent fragment through OnTextChangedListener. The fragment must be
 * created with newInstance and hosted as a child of a fragment that implements that interface.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CommentsFragment extends Fragment {
    private EditText editText;
    private PreferenceStringsLists prefsStrings;
    private ArrayAdapter adapter;
    private List items;

    /**
     * These argument keys must match the ones read back in onCreateView.
     */
    public static CommentsFragment newInstance(String text, String prefsName, String editHint) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putString("comment", text);
        args.putString("prefs_name", prefsName);
        args.putString("EDIT_HINT", editHint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is the parent fragment, not the context; if it has the wrong type, the
            // failure is rethrown with a readable message.
            listener = (OnTextChangedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTextChangedListener");
        }
    }

    private OnTextChangedListener listener;

    public interface OnTextChangedListener {
        public void onTextChanged2(String text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_edit_comments, container, false);
        Bundle args = getArguments();
        // Without arguments, all three values fall back to empty strings.
        String text = args == null ? "" : args.getString("comment");
        String prefsName = args == null ? "" : args.getString("prefs_name");
        String editHint = args == null ? "" : args.getString("EDIT_HINT");
        prefsStrings = new PreferenceStringsLists(getActivity(), prefsName);
        items = new ArrayList();

        editText = view.findViewById(R.id.edit_text);
        editText.setHint(editHint);
        // The initial text is set before the watcher is attached, so it is not reported back; the
        // parent already holds it from its own arguments.
        editText.setText(text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = editText.getText().toString();
                // Fires for typing, phrase insertion and Clear alike, so the parent always holds
                // the field's full current text.
                listener.onTextChanged2(text);
            }
        });


        ListView listView = view.findViewById(android.R.id.list);
        // The adapter wraps the same items list that reloadItems refills, so it must exist before
        // the first reload.
        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, items);
        listView.setAdapter(adapter);

        reloadItems();

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            insertItem(parent, view1, position, id);
        });

        registerForContextMenu(listView);

        final Button buttonAdd = view.findViewById(R.id.button_add);
        buttonAdd.setOnClickListener(view1 -> onAddClicked(view1));

        final Button buttonClear = view.findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(view1 -> onClearClicked(view1));

        return view;
    }

    private void reloadItems() {
        items.clear();
        List<String> selectedItems = prefsStrings.getSelectedList();
        // Sorted in natural String order, which is case-sensitive: ["b", "A", "a"] becomes ["A",
        // "a", "b"].
        Collections.sort(selectedItems);
        items.addAll(selectedItems);
        adapter.notifyDataSetChanged();
    }

    private void insertItem(AdapterView<?> parent, View view1, int position, long id) {
        // Selection offsets are -1 when the field has no cursor, so they are clamped to 0; start
        // may exceed end for a backward selection, hence the min and max below.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        String insert;
        // Spacing depends on where the phrase goes. An empty field gets the phrase alone. At the
        // end of "abc" a leading space gives "abc X". Anywhere else a trailing space is added, so
        // with the cursor at 0 the result is "X abc". Any selected text is replaced.
        if (editText.getText().toString().equals("")) {
            insert = (String) adapter.getItem(position);
        } else {
            int max_pos = Math.max(start, end);
            if (max_pos == editText.length()) {
                insert = String.format(" %s", adapter.getItem(position));
            } else {
                insert = String.format("%s ", adapter.getItem(position));
            }
        }
        if (insert != null) {
            editText.getText().replace(Math.min(start, end), Math.max(start, end),
                    insert, 0, insert.length());
        }
    }

    private void onAddClicked(View view) {
        String text = editText.getText().toString();
        // Only a fully empty field is ignored; the text is stored untrimmed.
        if (!text.equals("")) {
            prefsStrings.addToSelected(text);
            reloadItems();
        }
    }

    private boolean deleteItem(MenuItem _item) {
        // The position comes from the long-pressed row, so the phrase removed is the one named in
        // the menu header.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) _item.getMenuInfo();
        prefsStrings.removeFromSelected((String) adapter.getItem(info.position));
        reloadItems();
        return true;
    }

    private void onClearClicked(View view) {
        editText.setText("");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_dropdown_item, menu);
        MenuItem removeMenuItem = menu.findItem(R.id.action_delete);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle((String) adapter.getItem(info.position));
        removeMenuItem.setOnMenuItemClickListener(menuItem -> deleteItem(menuItem));
    }
}
