/*
 * Lets the user manage text shortcuts, each a short key that stands for a longer text, stored
 * through ShortcutManager. Two input fields go into the toolbar; the add button is enabled only
 * when both fields have non-blank text. A shortcut can be added by the button or by the keyboard's
 * next or done action; either path rejects a key that is already stored and clears both fields
 * afterwards. Rows show key and text, with a trash action visible in edit mode. On leaving, the
 * word store's dictionary is updated.
 */
package com.sylato.fleksy.settings.activities;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.sylato.fleksy.api.Shortcut;
import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.BaseListActivity;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.settings.ShortcutManager;

import java.util.ArrayList;

public class ShortcutsActivity extends BaseListActivity implements TextWatcher,
TextView.OnEditorActionListener {
	
	/**
	 * Long text field, short key field and add button, all found in the layout inflated into the
	 * toolbar.
	 */
	private TextInputLayout longInput;
	private TextInputLayout shortInput;
	private Button addButton;

	@Override
	protected final int getLayoutResId() {
		return R.layout.activity_list_scroll_layout;
	}
	
	@Override
	protected void	onCreate( Bundle savedState ){
		super.onCreate(savedState);

		LayoutInflater inflater = getLayoutInflater();

		ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar_content);
		// With a non-null root, inflate adds the layout to the toolbar and returns the toolbar, so
		// the find calls below search it.
		View inputLayout = inflater.inflate(R.layout.layout_shortcuts_actionview, toolbar);

		longInput = (TextInputLayout) inputLayout.findViewById(R.id.layout_long);
		shortInput = (TextInputLayout) inputLayout.findViewById(R.id.layout_short);

		// Forward focus moves from one field to the other and back, in both directions.
		longInput.setNextFocusForwardId(shortInput.getId());
		shortInput.setNextFocusForwardId(longInput.getId());

		addButton = (Button) inputLayout.findViewById(R.id.action_button_add);
		// The activity listens to both fields, so an edit in either one re-checks the add button.
		addButton.setOnClickListener(this);
		longInput.getEditText().addTextChangedListener(this);
		longInput.getEditText().setOnEditorActionListener(this);
		shortInput.getEditText().addTextChangedListener(this);
		shortInput.getEditText().setOnEditorActionListener(this);
	}

	@Override
	public final int getItemLayoutResId() {
		return R.layout.layout_shortcuts_listitem;
	}
	
	@Override
	public final int getMenuResId(){
		return R.menu.menu_trash;
	}

	@Override
	public final int[] getItemViewIds() {
		return new int[]{R.id.shortcut_short, R.id.shortcut_long};
	}

	@Override
	public final int[] getActionViewIds() {
		return new int[]{R.id.trash};
	}
	
	@Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit in either field; for example, a key of "brb" with an empty long
        // field leaves the button disabled.
        addButton.setEnabled(areFieldsFilled());
    }
    
    @Override
    public final Object[] getItems() {
    	// Copies the stored shortcuts into a plain Object array, the type the list base class
    	// takes.
    	ArrayList<Shortcut> entries = ShortcutManager.getInstance(this).getShortcuts(true);
        Object[]    retVal = new Object[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            retVal[i] = entries.get(i);
        }
        
        return(retVal);
    }

	@Override
	public final boolean hasAddInput() {
		// Tells the base class this list takes new entries, which come from the toolbar inputs.
		return true;
	}
	
	@Override
	public final String getWarningMessage(){
		return getString(R.string.extension_shortcuts_warning);
	}
	
	@Override
	public final void addItem(Object item) {
		Shortcut shortcut = (Shortcut) item;
		// Stores the shortcut's key and value through the manager.
		ShortcutManager.getInstance(this).addShortcut(shortcut.getKey(), shortcut.getValue());
	}

	@Override
	public final void removeItem(Object item) {
		Shortcut shortcut = (Shortcut) item;
		// Removes the entry by both key and value.
		ShortcutManager.getInstance(this).removeShortcut(shortcut.getKey(), shortcut.getValue());
	}

	@Override
	public final String getRemovedMessage() {
		return getString(R.string.removedShortcut);
	}
	
	@Override
	public final void onItemClick(View view, Object data) {
		// Only the trash action view is handled, and it deletes the row's shortcut.
		switch (view.getId()) {
			case R.id.trash: {
				deleteItem(data);
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The base class handles the click first; the add-button logic runs only if the clicked
		// view is the add button.
		super.onClick(view);
		if (view.equals(addButton)) {
			// Don't allow adding a shortcut with an existing key
			ShortcutManager manager = ShortcutManager.getInstance(this);
			// The key is trimmed, so " brb " and "brb" count as the same key.
			String key = shortInput.getEditText().getText().toString().trim();
			// An existing key only brings a toast; nothing is inserted or replaced.
			if (!manager.hasShortcut(key)) {
				insertItem(new Shortcut(key, longInput.getEditText().getText().toString()));
			} else {
				FleksyUtils.showToast(getString(R.string.same_shortcut_toast), this);
			}
			// Both fields are cleared and focus goes back to the long field, whether or not the
			// shortcut was added.
			longInput.getEditText().setText("");
			shortInput.getEditText().setText("");
			longInput.requestFocus();
		}	
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Like the button, this path checks hasShortcut, but it trims the long text too.
		if (actionId == EditorInfo.IME_ACTION_NEXT ||
				actionId == EditorInfo.IME_ACTION_DONE) {

			// With a blank field the action falls through to return false, so the keyboard's
			// default next or done handling runs.
			if (areFieldsFilled()) {
				String key = shortInput.getEditText().getText().toString().trim();
				if (!ShortcutManager.getInstance(this).hasShortcut(key)) {
					insertItem(new Shortcut(key,
									longInput.getEditText().getText().toString().trim()));
				} else {
					FleksyUtils.showToast(getString(R.string.same_shortcut_toast), this);
				}
				longInput.getEditText().setText("");
				shortInput.getEditText().setText("");
				longInput.requestFocus();
				// Returning true consumes the action after an attempt to add.
				return true;
			}
		} 
		// Any other action, or next and done while a field is blank, is left to the default
		// handling.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dictionary is updated once when the screen closes, not after each add or remove.
		WordStore.getInstance(this).updateDictionary();
	}

	@Override
	public final void bindItem(ListItemHolder item, Object itemData) {
		Shortcut shortcut = (Shortcut) itemData;
		((TextView) item.itemViews[0]).setText(shortcut.getKey());
		((TextView) item.itemViews[1]).setText(shortcut.getValue());

		// INVISIBLE keeps the trash view's space, so rows keep the same layout in and out of edit
		// mode.
		item.actionViews[0].setVisibility(isEditMode()
				? View.VISIBLE : View.INVISIBLE);
	}

	private boolean	areFieldsFilled(){
		// Text of only spaces counts as empty, because each field is trimmed before the check.
		return(	!longInput.getEditText().getText().toString().trim().isEmpty() &&
				!shortInput.getEditText().getText().toString().trim().isEmpty() );
	}
}
