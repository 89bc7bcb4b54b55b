/*
 * The widget preferences screen, built in code like HomeActivity's fallback: one switch per
 * widget, the text fields WidgetSupport.save accepts and the football widget switch. It loads
 * WidgetSupport.read and saves through WidgetSupport.save; a refused save is reported and the
 * screen stays. The extra section=sports opens it at the sports part.
 */
package tv.fenvebex.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetActivity extends Activity {
    static final String[] SWITCHES = {"weather", "stocks", "sports", "worldClock", "calendar", "countdown"};
    static final String[] TEXTS = {"countdownAt", "city", "clock", "zone", "units"};
    static final String[] LISTS = {"symbols", "favouriteSports", "teams"};

    private final Map<String, CheckBox> switches = new LinkedHashMap<>();
    private final Map<String, EditText> texts = new LinkedHashMap<>();
    private CheckBox football;
    private JSONObject prefs;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try { prefs = new JSONObject(WidgetSupport.read(this)); } catch (Exception e) { prefs = new JSONObject(); }
        boolean ar = Ent.ar(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(WebHost.dark());
        col.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        col.setPadding(48, 32, 48, 32);
        TextView title = new TextView(this);
        title.setText(ar ? "الودجت" : "Widgets");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(26);
        col.addView(title);
        for (String k : SWITCHES) switches.put(k, check(col, k, prefs.optBoolean(k, false)));
        for (String k : TEXTS) texts.put(k, field(col, k, prefs.optString(k, "")));
        for (String k : LISTS) {
            JSONArray a = prefs.optJSONArray(k);
            StringBuilder b = new StringBuilder();
            for (int i = 0; a != null && i < a.length(); i++) b.append(i == 0 ? "" : ",").append(a.optString(i));
            texts.put(k, field(col, k, b.toString()));
        }
        JSONObject f = prefs.optJSONObject("football");
        football = check(col, "football", f != null && f.optBoolean("enabled", false));
        Button save = new Button(this);
        save.setText(ar ? "حفظ" : "Save");
        save.setOnClickListener(v -> save());
        col.addView(save);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        setContentView(scroll);
        WebHost.hideSystemBars(this);
        View first = "sports".equals(getIntent().getStringExtra("section")) ? switches.get("sports") : switches.get("weather");
        // Posted, so that the focus set once the window is attached stays there; the ScrollView
        // brings the focused switch into view.
        scroll.post(first::requestFocus);
    }

    private CheckBox check(LinearLayout col, String key, boolean on) {
        CheckBox c = new CheckBox(this);
        c.setText(key);
        c.setTextColor(0xFFFFFFFF);
        c.setChecked(on);
        c.setFocusable(true);
        col.addView(c);
        return c;
    }

    private EditText field(LinearLayout col, String key, String value) {
        EditText e = new EditText(this);
        e.setHint(key);
        e.setText(value);
        e.setSingleLine(true);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0x99FFFFFF);
        col.addView(e);
        return e;
    }

    /** Saves the screen over the stored prefs, keeping the fields it does not show. */
    void save() {
        try {
            for (Map.Entry<String, CheckBox> s : switches.entrySet()) prefs.put(s.getKey(), s.getValue().isChecked());
            for (String k : TEXTS) {
                // An empty field leaves the key out, so WidgetSupport.save applies its default.
                String v = texts.get(k).getText().toString().trim();
                if (v.isEmpty()) prefs.remove(k); else prefs.put(k, v);
            }
            for (String k : LISTS) {
                JSONArray a = new JSONArray();
                for (String v : texts.get(k).getText().toString().split(",")) if (!v.trim().isEmpty()) a.put(v.trim());
                prefs.put(k, a);
            }
            JSONObject f = prefs.optJSONObject("football");
            if (f != null || football.isChecked()) {
                if (f == null) f = new JSONObject().put("teams", new JSONArray());
                prefs.put("football", f.put("enabled", football.isChecked()));
            }
            if (WidgetSupport.save(this, prefs.toString())) { finish(); return; }
        } catch (Exception ignored) {
        }
        Toast.makeText(this, Ent.ar(this) ? "تعذّر حفظ الإعدادات. تحقّق من القيم." : "Those settings can't be saved. Check the values.",
                Toast.LENGTH_LONG).show();
    }
}
