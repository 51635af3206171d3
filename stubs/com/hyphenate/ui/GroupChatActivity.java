// Stand-in for the group chat screen of the cloud IM SDK's UI kit (not on any public registry):
// a screen titled with the group's name (extra "groupName") that lists the texts of the group's
// conversation (extra "groupId"), held in memory for as long as the app runs, and adds a typed
// text to it on 发送; a text that is empty or only spaces is not sent.
package com.hyphenate.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupChatActivity extends Activity {

    /** the conversations' texts, by group id */
    private static final Map<String, List<String>> conversations = new HashMap<String, List<String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String groupId = getIntent().getStringExtra("groupId");
        if (!conversations.containsKey(groupId)) {
            conversations.put(groupId, new ArrayList<String>());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, conversations.get(groupId));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        title.setText(getIntent().getStringExtra("groupName"));
        layout.addView(title);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        final EditText input = new EditText(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    adapter.add(text);
                    input.setText("");
                }
            }
        });
        bar.addView(send);
        layout.addView(bar);
        setContentView(layout);
    }
}
