/*
 * Configures one widget through three setting categories: a contacts filter spinner, a theme radio
 * group and a click-action radio group. onCreate reads the widget id, has buildSettings create the
 * categories and inserts each category's view in array order. The button1 click calls
 * saveSettings, which has every category write into one editor for this widget's preferences and
 * commits it. It then updates the widget and returns RESULT_OK with the widget id. Radio
 * categories key their items by id in a SparseArray. Each item's id is also set as its RadioButton
 * id, so the checked button id leads back to the item's value.
 */
package com.alviza.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alviza.android.widget.ContactsAppWidgetUtils.ContactsWidgetClickAction;

public class ContactsAppWidgetConfigure extends Activity {
	private int widgetId;
	private LinearLayout categoriesLayout;
	private SettingsCategoryInterface[] categories;

	/**
	 * For actions the item id and the stored value are the same action id; it is saved as an int
	 * under the widget action key.
	 */
	private RadioSettingsItem[] actionItems = new RadioSettingsItem[] {
			new RadioSettingsItem(ContactsWidgetClickAction.CALL.getId(),
					R.drawable.activity_phone_icon, R.string.call,
					ContactsWidgetClickAction.CALL.getId()),
			new RadioSettingsItem(ContactsWidgetClickAction.TEXT.getId(),
					R.drawable.activity_sms_icon, R.string.message,
					ContactsWidgetClickAction.TEXT.getId()),
			new RadioSettingsItem(ContactsWidgetClickAction.PROFILE.getId(),
					R.drawable.activity_contact_icon, R.string.open,
					ContactsWidgetClickAction.PROFILE.getId()) };
	private RadioSettingsItem[] themeItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_dialog);
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		// widgetId stays 0 when the intent has no extras, the same as the default for a missing
		// id.
		if (extras != null)
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		buildSettings();

		categoriesLayout = (LinearLayout) findViewById(R.id.categories);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int j = 0; j < categories.length; j++) {
			SettingsCategoryInterface category = categories[j];
			View v = category.createView(inflater);
			categoriesLayout.addView(v);
		}

		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
			}
		});
	}

	/**
	 * Builds the theme items and the setting categories shown in the dialog.
	 */
	private void buildSettings() {
		Resources res = getResources();

		String[] themeNames = res.getStringArray(R.array.themePrefsValues);
		TypedArray themeResources = res.obtainTypedArray(R.array.themeResources);
		TypedArray themeIcons = res.obtainTypedArray(R.array.themeIcons);
		// Sized by the theme names, but an index gets no item when its resource id is 0 or lies
		// past the end of themeResources. Those slots stay null and the radio category skips them.
		themeItems = new RadioSettingsItem[themeNames.length];
		for (int i = 0; i < themeNames.length && i < themeResources.length(); i++) {
			int themeRes = themeResources.getResourceId(i, 0);
			if (themeRes == 0)
				continue;
			int icon = themeIcons.getResourceId(i, R.drawable.theme_color_white_icon);
			// This uses the three-argument constructor, so the theme name is both the label and
			// the stored value, and the theme resource id becomes the button id.
			themeItems[i] = new RadioSettingsItem(themeRes, icon, themeNames[i]);
		}
		themeResources.recycle();
		themeIcons.recycle();

		categories = new SettingsCategoryInterface[] {
				new SpinnerSettingsCategory("com.alviza.android.contacts_filter",
						R.string.display_options_title, new ContactsFilterAdapter(this)),
				new StringRadioSettingsCategory("theme", R.string.select_theme,
						themeItems),
				new IntegerRadioSettingsCategory("com.alviza.android.widget_action_int", R.string.widget_action,
						actionItems),
		};
	}

	static abstract class AbsRadioSettingsCategory implements SettingsCategoryInterface, RadioGroup.OnCheckedChangeListener {
		/**
		 * SparseArray keeps keys in ascending order, so buttons appear sorted by item id rather
		 * than in array order. An item with a repeated id replaces the earlier one.
		 */
		protected SparseArray items;
		protected String key;
		protected RadioGroup radioGroup;
		private int titleResId;

		public AbsRadioSettingsCategory(String key, int titleResId,
				RadioSettingsItem[] settingsItems) {
			items = new SparseArray();
			this.titleResId = titleResId;
			this.key = key;
			for (RadioSettingsItem item : settingsItems) {
				if (item != null)
					items.put(item.getId(), item);
			}
		}

		@Override
		public View createView(LayoutInflater inflater) {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.settings_category, null);
			TextView title = ((TextView) view.findViewById(R.id.title));
			title.setText(inflater.getContext().getString(titleResId));

			radioGroup = (RadioGroup) view.findViewById(R.id.items);
			RadioGroup.LayoutParams weightParams = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.FILL_PARENT, 1.0f);
			for (int i = 0, length = items.size(); i < length; i++) {
				View itemView = ((RadioSettingsItem) items.valueAt(i)).createView(inflater);
				radioGroup.addView(itemView, weightParams);
			}
			// The group always starts on the smallest-id item; no previously saved choice is
			// restored here.
			radioGroup.check(((RadioSettingsItem) items.valueAt(0)).getId());
			radioGroup.setOnCheckedChangeListener(this);
			radioGroup.setId(titleResId);
			return view;
		}

		/**
		 * Left empty: the selection is read only when saveToEditor runs.
		 */
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
		}
	}

	static class IntegerRadioSettingsCategory extends AbsRadioSettingsCategory {
		public IntegerRadioSettingsCategory(String key, int titleResId,
				RadioSettingsItem[] settingsItems) {
			super(key, titleResId, settingsItems);
		}

		@Override
		public void saveToEditor(Editor editor) {
			// The checked button id finds the item, and its value must be an Integer, as the
			// action items' ids are once boxed.
			Integer checkedValue = (Integer) ((RadioSettingsItem) items.get(radioGroup.getCheckedRadioButtonId())).getValue();
			editor.putInt(key, checkedValue);
		}
	}

	static class StringRadioSettingsCategory extends AbsRadioSettingsCategory {
		public StringRadioSettingsCategory(String key, int titleResId,
				RadioSettingsItem[] settingsItems) {
			super(key, titleResId, settingsItems);
		}

		@Override
		public void saveToEditor(Editor editor) {
			// Stores the value's string form; for themes that is the theme name.
			String value = ((RadioSettingsItem) items.get(radioGroup.getCheckedRadioButtonId())).getValue().toString();
			editor.putString(key, value);
		}
	}

	static class SpinnerSettingsCategory implements SettingsCategoryInterface {
		private int titleResId;
		private String key;
		private SpinnerAdapter adapter;
		Spinner spinner;

		public SpinnerSettingsCategory(String key, int titleResId,
				SpinnerAdapter adapter) {
			this.titleResId = titleResId;
			this.key = key;
			this.adapter = adapter;
		}

		@Override
		public View createView(LayoutInflater inflater) {
			Context context = inflater.getContext();
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.contacts_filter_spinner, null);
			TextView title = ((TextView) view.findViewById(R.id.title));
			title.setText(context.getString(titleResId));

			spinner = (Spinner) view.findViewById(R.id.spinner);
			spinner.setAdapter(adapter);

			return view;
		}

		@Override
		public void saveToEditor(Editor editor) {
			// The selected filter item's string form is what ContactWidgetService later tests for
			// a leading 5 to pick its factory.
			editor.putString(key, spinner.getSelectedItem().toString());
		}
	}

	static class RadioSettingsItem {
		private Object value;
		private String label;
		private int iconResId;
		private int id;

		public RadioSettingsItem(int id, int iconResId, String label, Object value) {
			this.id = id;
			this.iconResId = iconResId;
			this.value = value;
			this.label = label;
		}

		public RadioSettingsItem(int id, int iconResId, int resId, Object value) {
			// Resolves the label from a string resource through the application instance rather
			// than an activity context.
			this(id, iconResId, ContactsPlusWidgetApplication.getInstance2().getString(resId), value);
		}

		public RadioSettingsItem(int id, int iconResId, Object value) {
			this(id, iconResId, value.toString(), value);
		}

		public View createView(LayoutInflater inflater) {
			RadioButton view = (RadioButton) inflater.inflate(R.layout.settings_item, null);
			// Setting the item id as the view id is what lets the RadioGroup report this item's id
			// when checked.
			view.setId(id);
			view.setText(label);
			view.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
			return view;
		}

		int getId() {
			return id;
		}

		Object getValue() {
			return value;
		}
	}

	interface SettingsCategoryInterface {
		View createView(LayoutInflater inflater);

		void saveToEditor(Editor editor);
	}

	/**
	 * The commit must come before updateWidget so the update reads the new settings. Returning
	 * RESULT_OK with the widget id tells the host that configuration finished.
	 */
	final void saveSettings() {
		Context context = ContactsAppWidgetConfigure.this;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		SharedPreferences prefs = ContactsAppWidgetUtils.getWidgetPreferences(context, widgetId);
		Editor editor = prefs.edit();

		for (int i = 0; i < categories.length; i++) {
			categories[i].saveToEditor(editor);
		}
		editor.commit();

		ContactsAppWidgetProvider.updateWidget(ContactsAppWidgetConfigure.this, appWidgetManager, widgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
		Toast.makeText(context, R.string.press_and_hold_widget_to_resize, Toast.LENGTH_LONG).show();
		finish();
	}
}
