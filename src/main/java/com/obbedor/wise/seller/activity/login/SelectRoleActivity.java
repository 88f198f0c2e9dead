/*
 * Lists the role names from a string array as single-choice rows, checks the role the caller
 * passed, and on a tap opens the home screen of the tapped role. A row's position plus one is its
 * role number, so the array must list the administrator first and then the employee, matching
 * ROLE_ADMIN and ROLE_EMPLOYEE. Tapping the role already in use only closes the screen. The trade
 * passed in goes on unchanged to the new home screen.
 */
package com.obbedor.wise.seller.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.CustomMainActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;

/**
 * 演示账号切换角色：管理员（1）看管理员首页，员工（2）看按权限定制的首页。
 * 选中的行业和角色以 SelectedTrade / SelectedRole 带给首页，首页再切换时原样传回。
 */
public class SelectRoleActivity extends BaseActivity {

    public static final int ROLE_ADMIN = 1;
    public static final int ROLE_EMPLOYEE = 2;

    /**
     * @param fromType 1：从首页切换角色
     */
    public static void launchActivityForChangeRole(Activity act, int selectedTrade, int selectedRole, int fromType) {
        Intent intent = new Intent(act, SelectRoleActivity.class);
        intent.putExtra("SelectedTrade", selectedTrade);
        intent.putExtra("SelectedRole", selectedRole);
        intent.putExtra("FromType", fromType);
        act.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_role);
        ListView list = (ListView) findViewById(R.id.lv_roles);
        String[] roles = getResources().getStringArray(R.array.select_role_names);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, roles));
        int current = getIntent().getIntExtra("SelectedRole", ROLE_ADMIN);
        // A role outside the list's range leaves no row checked. Otherwise role r checks row r -
        // 1; for example, ROLE_EMPLOYEE (2) checks row 1.
        if (current >= 1 && current <= roles.length) {
            list.setItemChecked(current - 1, true);
        }
        list.setOnItemClickListener(this::onRoleClick);
    }

    private void onRoleClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        // Row 0 gives role 1, which is ROLE_ADMIN and opens MainWithFragmentsActivity. Any other
        // row opens CustomMainActivity.
        int role = position + 1;
        if (role == getIntent().getIntExtra("SelectedRole", ROLE_ADMIN)) {
            finish();
            return;
        }
        Intent home = new Intent(this, role == ROLE_ADMIN ? MainWithFragmentsActivity.class : CustomMainActivity.class);
        home.putExtra("SelectedTrade", getIntent().getIntExtra("SelectedTrade", 1));
        home.putExtra("SelectedRole", role);
        // CLEAR_TASK together with NEW_TASK starts the new home screen in a fresh task and drops
        // every activity of the old one, including the previous home screen. Back therefore cannot
        // return to the former role.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
