/*
 * Shows and edits the user's word list kept in WordStore, which stores words under two flags, true
 * and false. The list shown is the sorted union of both. Words typed into the toolbar input are
 * added under the true flag, and single removal or delete-all clears a word under both flags.
 * Words added in a session are buffered in pendingWords and, when the activity pauses, handed to
 * the keyboard adapter from Fleksy.getAdapter, followed by a dictionary update. The text watcher
 * keeps the add button enabled only while the trimmed input is non-empty.
 */
package com.sylato.fleksy.settings.activities;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.BaseListActivity;
import com.sylato.fleksy.settings.list.SectionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DictionaryActivity extends BaseListActivity implements TextWatcher, TextView.OnEditorActionListener {
    private Button addButton;
    private TextInputLayout inputLayout;
    private MenuItem deleteAllItem;
    /**
     * Words that WordStore accepted during this session, waiting to be passed to the keyboard
     * adapter; the list is cleared only after a successful hand-off.
     */
    private ArrayList<String> pendingWords = new ArrayList<String>();
    private int maxItems;
    private int selectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the add-word input into the toolbar content area and wires this activity as its
        // click, text and editor-action listener, so all three paths below share the same field.
        View actionView = getLayoutInflater().inflate(R.layout.layout_dictionary_actionview, (ViewGroup) findViewById(R.id.toolbar_content));
        inputLayout = (TextInputLayout) actionView.findViewById(R.id.input_layout);
        addButton = (Button) actionView.findViewById(R.id.action_button_add);
        addButton.setOnClickListener(this);
        inputLayout.getEditText().addTextChangedListener(this);
        inputLayout.getEditText().setOnEditorActionListener(this);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_list_scroll_layout;
    }

    @Override
    public final boolean hasAddInput() {
        return true;
    }

    @Override
    public final String getRemovedMessage() {
        return getString(R.string.removedWord);
    }

    @Override
    public final int getItemLayoutResId() {
        return R.layout.layout_dictionary_listitem;
    }

    @Override
    public final int[] getItemViewIds() {
        return new int[]{R.id.dictionary_word};
    }

    @Override
    public final int[] getActionViewIds() {
        return new int[]{R.id.trash};
    }

    @Override
    public final boolean onMenuItemSelected(int menuResId) {
        // The parent handles the item first, and its result is returned whatever the switch does.
        // menu_delete toggles the delete-all item, which must already have been looked up in
        // onCreateOptionsMenu.
        boolean fromParent = super.onMenuItemSelected(menuResId);
        switch (menuResId) {
            case R.id.menu_delete:
                deleteAllItem.setVisible(!deleteAllItem.isVisible());
                break;
            case R.id.menu_delete_all:
                final DictionaryActivity dictionary = this;
                new CloudAccounts.ConfirmationDialog(this, R.string.delete_dialog_words_title, R.drawable.dictionary, R.string.delete_dialog_words_message) {
                    @Override
                    public void onConfirm() {
                        // Clears both word lists, then redraws with an empty array instead of
                        // reading the store again.
                        WordStore wordStore = WordStore.getInstance(getContext());
                        wordStore.clearWords(true);
                        wordStore.clearWords(false);
                        dictionary.displayItems(new String[0]);
                    }
                }.show();
                break;
            default:
        }
        return fromParent;
    }

    @Override
    public final int getMenuResId() {
        return R.menu.menu_trash_delete_all;
    }

    @Override
    public final void onItemClick(View view, Object item) {
        switch (view.getId()) {
            case R.id.trash:
                deleteItem(item);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Delete-all starts hidden and appears only after the delete item toggles it.
        deleteAllItem = menu.findItem(R.id.menu_delete_all);
        deleteAllItem.setVisible(false);
        return result;
    }

    @Override
    public void onClick(View v) {
        // insertItem receives the raw text. Clearing the field afterwards fires afterTextChanged,
        // which disables the button until new non-blank text is typed.
        if (v.equals(addButton)) {
            insertItem(inputLayout.getEditText().getText().toString());
            inputLayout.getEditText().setText("");
            inputLayout.requestFocus();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done and Next both add the word, but only when the field holds non-whitespace text;
        // returning true consumes the action, so the default editor action does not run.
        if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) && hasTextInput()) {
            insertItem(inputLayout.getEditText().getText().toString());
            inputLayout.getEditText().setText("");
            inputLayout.requestFocus();
            return true;
        }
        return false;
    }

    private boolean hasTextInput() {
        // Trims first, so input made only of spaces counts as empty.
        return !inputLayout.getEditText().getText().toString().trim().isEmpty();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        addButton.setEnabled(hasTextInput());
    }

    @Override
    public final Object[] getItems() {
        WordStore wordStore = WordStore.getInstance(this);
        // A HashSet merges both lists so a word stored under both flags appears once; for example,
        // lists [b, a] and [a, c] give [a, b, c] after sorting.
        Set<String> wordSet = new HashSet<String>(wordStore.getWords(true));
        wordSet.addAll(wordStore.getWords(false));
        List<String> words = new ArrayList<String>(wordSet);
        wordSet.clear();
        Collections.sort(words);
        return words.toArray();
    }

    @Override
    public final void addItem(Object item) {
        // Only a word that addWord reports as added is buffered, so a rejected entry never reaches
        // the adapter.
        if (WordStore.getInstance(this).addWord((String) item, true)) {
            pendingWords.add((String) item);
        }
    }

    @Override
    public final void removeItem(Object item) {
        WordStore wordStore = WordStore.getInstance(this);
        // Removes the word under both flags, because getItems shows the merged list and the word
        // may be stored under either.
        wordStore.removeWord((String) item, true);
        wordStore.removeWord((String) item, false);
    }

    @Override
    protected void onPause() {
        // Hands buffered words to the keyboard adapter only when one exists; otherwise they stay
        // buffered until the next pause. The dictionary update runs either way.
        SectionAdapter fleksyAdapter = Fleksy.getAdapter();
        if (fleksyAdapter != null && !pendingWords.isEmpty()) {
            fleksyAdapter.setItems(pendingWords);
            pendingWords.clear();
        }
        WordStore.getInstance(this).updateDictionary();
        super.onPause();
    }

    @Override
    public final void bindItem(ListItemHolder holder, Object item) {
        ((TextView) holder.itemViews[0]).setText((String) item);
        // INVISIBLE rather than GONE keeps the trash slot's space, so rows do not shift when edit
        // mode toggles.
        holder.actionViews[0].setVisibility(isEditMode() ? TextView.VISIBLE : TextView.INVISIBLE);
    }

    private void releaseResources() {
        // Repeats the pause-time hand-off and dictionary update, without the lifecycle call.
        SectionAdapter fleksyAdapter = Fleksy.getAdapter();
        if (fleksyAdapter != null && !pendingWords.isEmpty()) {
            fleksyAdapter.setItems(pendingWords);
            pendingWords.clear();
        }
        WordStore.getInstance(this).updateDictionary();
    }
}
