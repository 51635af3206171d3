/*
 * Browses the local contacts department by department, or a fixed list of candidate users, and
 * returns the chosen people through one of two static callbacks set by the caller. In multi-select
 * mode checkedMap is keyed by user guid and seeded from the CheckObjct extra. Each shown user's
 * "check" flag is set from it, so ticks survive moving between departments. Single mode hides the
 * confirm button and returns on the first user tapped. ouPath keeps the department stack so back
 * climbs one level at a time.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.adapter.ContactAdapter;
import com.quaralia.mobileoa.model.MOAUserModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 选择人员：按部门逐级选择，有处理人范围(TransactorFilterUserGuids)时只列出范围内人员。
 * 多选时"确定"后通过checkCallBack返回；单选(Choose_Tag_Single)时点击人员即通过singleCheckCallBack返回
 */
public class MOAChoosePersonActivity extends MOABaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Gets the picked users as MOAUserModel, the raw guid-keyed maps, and the CheckTag extra as
     * the tag.
     */
    public interface CheckCallBack {
        void checkedCallBack(String tag, ArrayList<MOAUserModel> selectedUsers, HashMap<String, Object> checkedMap);
    }

    /**
     * Gets the Choose_Tag_Single label together with the one user tapped.
     */
    public interface SingleCheckCallBack {
        void singleCheckCallBack(String label, MOAUserModel user);
    }

    public static CheckCallBack checkCallBack;

    public static SingleCheckCallBack singleCheckCallBack;

    @InjectView(R.id.lv)
    ListView lv;

    private ContactAction contactAction;
    private ContactAdapter adapter;

    /**
     * 已选人员，guid为键
     */
    private HashMap<String, Object> checkedMap = new LinkedHashMap<String, Object>();

    /**
     * 当前部门及其上级部门，""为顶级
     */
    private ArrayList<String> ouPath = new ArrayList<String>();

    /**
     * 单选时的标签，多选时为null
     */
    private String singleLabel;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_chooseperson_layout);
        getNbBar().setNBTitle("选择人员");

        // Any non-null value, even an empty string, switches to single mode.
        singleLabel = getIntent().getStringExtra("Choose_Tag_Single");
        if (singleLabel == null) {
            getNbBar().nbRightText.setText("确定");
            getNbBar().nbRightText.setVisibility(View.VISIBLE);
        }
        // Users ticked on an earlier visit, in the same guid-keyed form onNBRight hands back, so
        // passing the returned map in again keeps the ticks.
        HashMap<String, Object> checked = (HashMap<String, Object>) getIntent().getSerializableExtra("CheckObjct");
        if (checked != null) {
            checkedMap.putAll(checked);
        }

        contactAction = new ContactAction(this);
        adapter = new ContactAdapter(new ArrayList<HashMap<String, Object>>(), this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // With a filter list ouPath starts empty, so the back button closes the screen instead of
        // climbing departments.
        String filterGuids = getIntent().getStringExtra("TransactorFilterUserGuids");
        if (TextUtils.isEmpty(filterGuids)) {
            ouPath.add("");
            showItems(contactAction.getOuChildren(""));
        } else {
            showFilterUsers(filterGuids, getIntent().getStringExtra("TransactorFilterUserNames"));
        }
    }

    /**
     * 处理人范围内的人员（guid、姓名以";"分隔，一一对应），本地通讯录没有的人员只显示姓名
     */
    private void showFilterUsers(String guids, String names) {
        // Entries are matched by index: with guids "a;;b" and names "A;;B", the empty guid is
        // skipped, a gets A and b gets B; a guid with no name at its index shows the guid itself.
        String[] guidArray = guids.split(";");
        String[] nameArray = names == null ? new String[0] : names.split(";");
        ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < guidArray.length; i++) {
            if (guidArray[i].length() == 0) {
                continue;
            }
            HashMap<String, Object> user = contactAction.getUserInfo(guidArray[i]);
            // An empty map means the guid is not in the local address book, so a minimal user row
            // is built from the passed name.
            if (user.isEmpty()) {
                user.put("type", "user");
                user.put("UserGuid", guidArray[i]);
                user.put("DisplayName", i < nameArray.length ? nameArray[i] : guidArray[i]);
                user.put("OUName", "");
            }
            users.add(user);
        }
        showItems(users);
    }

    private void showItems(ArrayList<HashMap<String, Object>> items) {
        // Check flags are set only in multi mode and only on user rows; department rows are left
        // alone.
        if (singleLabel == null) {
            for (HashMap<String, Object> item : items) {
                if ("user".equals(item.get("type"))) {
                    item.put("check", checkedMap.containsKey(item.get("UserGuid")));
                }
            }
        }
        adapter.setItems(items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the items showItems last set, so position matches what is on screen.
        HashMap<String, Object> item = adapter.items.get(position);
        if ("ou".equals(item.get("type"))) {
            String ouGuid = item.get("OUGuid").toString();
            // Pushes the department before showing its children so onNBBack can return to the
            // parent.
            ouPath.add(ouGuid);
            showItems(contactAction.getOuChildren(ouGuid));
        } else if (singleLabel != null) {
            singleCheckCallBack.singleCheckCallBack(singleLabel, toUser(item));
            finish();
        } else {
            // Tapping toggles the user; the stored value is the row map itself, which toUser
            // converts later.
            String guid = item.get("UserGuid").toString();
            if (checkedMap.containsKey(guid)) {
                checkedMap.remove(guid);
            } else {
                checkedMap.put(guid, item);
            }
            item.put("check", checkedMap.containsKey(guid));
            adapter.notifyDataSetChanged();
        }
    }

    private MOAUserModel toUser(HashMap<String, Object> item) {
        Gson gson = new Gson();
        // Round-trips the map through a Gson tree so its keys fill the MOAUserModel fields of the
        // same names; keys with no matching field are dropped.
        return gson.fromJson(gson.toJsonTree(item), MOAUserModel.class);
    }

    /**
     * 在下级部门时返回上级部门，否则关闭
     */
    @Override
    public void onNBBack() {
        // In browse mode index 0 is the top level "" and is never popped; e.g. the path ["", X, Y]
        // becomes ["", X] and X's children are shown.
        if (ouPath.size() > 1) {
            ouPath.remove(ouPath.size() - 1);
            showItems(contactAction.getOuChildren(ouPath.get(ouPath.size() - 1)));
        } else {
            finish();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNBRight() {
        ArrayList<MOAUserModel> selected = new ArrayList<MOAUserModel>();
        // LinkedHashMap keeps insertion order, so users come back in the order they were ticked,
        // seeded ones first.
        for (Object user : checkedMap.values()) {
            selected.add(toUser((HashMap<String, Object>) user));
        }
        // Called even when nothing is ticked, with an empty list.
        checkCallBack.checkedCallBack(getIntent().getStringExtra("CheckTag"), selected, checkedMap);
        finish();
    }
}
